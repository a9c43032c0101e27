package com.ge.predix.mobile.util;

import com.ge.predix.mobile.logging.PredixSDKLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Implements helper methods for stream operations.
 *
 */
public class StreamUtils {
    private static final int KILOBYTE = 1024;
    /**
     * The buffer is shared by every call on this instance, so one instance must not be used by two
     * threads at once.
     */
    private final byte[] buffer;

    /**
     * Class constructor.
     */
    public StreamUtils(){
        buffer = new byte[2 * KILOBYTE];    // 2k buffer
    }

    /**
     * Converts contents of a stream into a string.
     *
     * @param inputStream - contents to convert
     *
     * @return result string
     */
    public String asString(InputStream inputStream) {
        return asString(inputStream, Charset.defaultCharset());
    }

    /**
     * Converts contents of a stream into a string.
     *
     * @param inputStream - contents to convert
     * @param charset - encoding to use for string
     *
     * @return result string
     */
    public String asString(InputStream inputStream, Charset charset) {
        // collect all bytes first so multi-byte characters split across reads decode correctly
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        try {
            int len = inputStream.read(buffer);

            while (len != -1) {
                byteStream.write(buffer, 0, len);

                len = inputStream.read(buffer);
            }
        } catch (IOException e) {
            PredixSDKLogger.error(this, "Error copying source stream to destination string.", e);
        }

        // An IOException partway through is only logged, so the result holds whatever bytes were
        // read before it.
        return byteStream.size() == 0 ? "" : new String(byteStream.toByteArray(), charset);
    }

    public InputStream asStream(String text) {
        // Encodes with the platform default charset, matching the one-argument asString.
        return new ByteArrayInputStream(text.getBytes());
    }

    /**
     * Neither stream is closed or flushed here; the caller owns both.
     */
    public void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            int len = in.read(buffer);

            while (len != -1) {
                out.write(buffer, 0, len);

                len = in.read(buffer);
            }

        } catch (IOException e) {
            // A failed read or write is logged and thrown on; out may hold a partial copy.
            PredixSDKLogger.error(this, "Error copying source stream to destination output stream.", e);
            throw e;
        }
    }
}
