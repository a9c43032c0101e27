package com.ge.predix.mobile.network;

import com.ge.predix.mobile.logging.PredixSDKLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reads from the buffer of the given URLOutputStream.
 *
 */
public class URLInputStream extends InputStream {

	private URLOutputStream outputStream;
	final private URLByteBuffer byteBuffer;

	public URLInputStream(URLOutputStream outputStream) {
		this.outputStream = outputStream;
		this.byteBuffer = outputStream.getBuffer();
	}

	@Override
	public int read() throws IOException {
		// Waiting and popping happen under the buffer's monitor, which wait() requires, so no
		// writer can change the buffer in between.
		synchronized (this.byteBuffer) {
			final boolean shouldExit = waitForData();
			if (shouldExit)
				return -1;
			else
				return this.byteBuffer.pop().byteValue() & 0xFF;
		}
	}

	/**
	 * Waits for data to be written to the output stream while the stream isn't closed (for whatever reason).
	 * Returns whether or not the wait for the data failed.
	 * @return boolean - true if data was not available, or false otherwise
	 */
	private boolean waitForData() {
		// End of stream is reported only when the buffer is empty and the writer is closed, so
		// bytes buffered before close are still drained. The wait rechecks at least once a second,
		// and an interrupt is logged and the wait continues.
		while (this.byteBuffer.isEmpty()) {
			if (this.outputStream.isClosed()) {
				return true;
			}
			try {
				this.byteBuffer.wait(1000);//magic number == one second
			} catch (InterruptedException ignore) {
				PredixSDKLogger.error(this, "ignore: Error while waiting for data.", ignore);
			}
		}
		return false;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		// Argument checks follow the InputStream contract. A zero length returns 0 without
		// blocking.
		if (buffer == null) {
			throw new NullPointerException();
		} else if (offset < 0 || length < 0 || length > buffer.length - offset) {
			throw new IndexOutOfBoundsException();
		} else if (length == 0) {
			return 0;
		}
		synchronized (this.byteBuffer) {
			final boolean shouldExit = waitForData();
			if (shouldExit)
				return -1;
			else
				return this.byteBuffer.pop(buffer, offset, length);
		}
	}
}
