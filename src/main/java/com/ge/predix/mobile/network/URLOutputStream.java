package com.ge.predix.mobile.network;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a response body into a URLByteBuffer and wakes the URLInputStream readers waiting on it;
 * closing wakes them too, so they see the end once the buffer is drained.
 */
public class URLOutputStream extends OutputStream {

    private final URLByteBuffer buffer = new URLByteBuffer();
    /**
     * Volatile so isClosed can read it without holding the buffer's lock.
     */
    private volatile boolean closed;

    public URLByteBuffer getBuffer() {
        return buffer;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Pushing under the buffer's own monitor lets notifyAll wake the readers waiting on it.
        synchronized (buffer) {
            if (closed) {
                throw new IOException("Stream closed");
            }
            buffer.push(b, off, len);
            buffer.notifyAll();
        }
    }

    @Override
    public void close() {
        synchronized (buffer) {
            // Closing never throws and may be repeated; any later write throws IOException.
            closed = true;
            buffer.notifyAll();
        }
    }
}
