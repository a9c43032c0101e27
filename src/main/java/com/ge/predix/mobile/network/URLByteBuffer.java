package com.ge.predix.mobile.network;

/**
 * A first-in first-out byte store. Writers and readers also use it as their monitor.
 */
public class URLByteBuffer {

    private byte[] bytes = new byte[1024];
    private int head;
    private int tail;

    public synchronized boolean isEmpty() {
        return head == tail;
    }

    public synchronized void push(byte[] b, int off, int len) {
        // Only when the new data would run past the array's end: the unread bytes move to the
        // front, and the array grows only if they still do not fit.
        if (tail + len > bytes.length) {
            int size = tail - head;
            // Example: length 1024, 1000 unread and 100 more gives a new array of 2048.
            byte[] target = size + len > bytes.length ? new byte[Math.max(bytes.length * 2, size + len)] : bytes;
            System.arraycopy(bytes, head, target, 0, size);
            bytes = target;
            head = 0;
            tail = size;
        }
        System.arraycopy(b, off, bytes, tail, len);
        tail += len;
    }

    /**
     * The next byte, or null when empty.
     */
    public synchronized Byte pop() {
        // Read bytes are not cleared; only head moves on.
        return isEmpty() ? null : bytes[head++];
    }

    /**
     * Moves up to len bytes into b and returns how many were moved.
     */
    public synchronized int pop(byte[] b, int off, int len) {
        int count = Math.min(len, tail - head);
        System.arraycopy(bytes, head, b, off, count);
        head += count;
        return count;
    }
}
