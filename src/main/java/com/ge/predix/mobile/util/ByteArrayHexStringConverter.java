package com.ge.predix.mobile.util;

/**
 * Converts bytes to digits of the given radix and back, each byte as a fixed number of digits.
 */
public class ByteArrayHexStringConverter {

	public static String byteArrayToHexString(byte[] bytes, int radix) {
		int width = digitsPerByte(radix);
		StringBuilder digits = new StringBuilder(bytes.length * width);
		for (byte b : bytes) {
			// Masking with 0xff makes the byte unsigned: -1 gives 255 ("ff" in radix 16), not a
			// minus sign.
			String value = Integer.toString(b & 0xff, radix);
			for (int i = value.length(); i < width; i++) {
				digits.append('0');
			}
			digits.append(value);
		}
		return digits.toString();
	}

	public static byte[] hexStringToByteArray(String digits, int radix) {
		int width = digitsPerByte(radix);
		// Trailing digits that do not make up a full byte are ignored.
		byte[] bytes = new byte[digits.length() / width];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(digits.substring(i * width, (i + 1) * width), radix);
		}
		return bytes;
	}

	private static int digitsPerByte(int radix) {
		// The number of digits of 255 in the radix: 2 for 16, 3 for 10, 8 for 2.
		return Integer.toString(0xff, radix).length();
	}
}
