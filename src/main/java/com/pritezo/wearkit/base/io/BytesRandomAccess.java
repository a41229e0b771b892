/*
 * Keeps bytes in memory behind the random-access interface: a backing array whose capacity can
 * exceed the logical length, and a cursor that reads and writes advance. Writes past the capacity
 * replace the array with a larger one; toByteArray copies out only the logical length.
 */
package com.pritezo.wearkit.base.io;

import java.io.EOFException;
import java.io.IOException;

/** {@link IORandomAccess} over a byte array; writes past the end grow it. */
public class BytesRandomAccess implements IORandomAccess {
    /**
     * Starts as the caller's own array, so writes that fit change it; length counts its valid
     * bytes.
     */
    private byte[] data;
    private int length;
    private int position;

    public BytesRandomAccess(byte[] data) {
        this.data = data;
        this.length = data.length;
    }

    /** The bytes, with what was written. */
    public byte[] toByteArray() {
        byte[] out = new byte[length];
        System.arraycopy(data, 0, out, 0, length);
        return out;
    }

    @Override
    public void seek(long position) throws IOException {
        if (position < 0 || position > Integer.MAX_VALUE) throw new IOException("Bad position " + position);
        this.position = (int) position;
    }

    @Override
    public int read(byte[] buffer, int offset, int len) {
        if (position >= length) return -1;
        int count = Math.min(len, length - position);
        System.arraycopy(data, position, buffer, offset, count);
        position += count;
        return count;
    }

    @Override
    public void readFully(byte[] buffer, int offset, int len) throws IOException {
        // Fails before reading, leaving the cursor where it was.
        if (length - position < len) throw new EOFException();
        read(buffer, offset, len);
    }

    @Override
    public void write(byte[] bytes) {
        int end = position + bytes.length;
        if (end > data.length) {
            // For 10 bytes with the cursor at 8, writing 5 gives end 13 and a new capacity of
            // max(13, 20) = 20.
            byte[] grown = new byte[Math.max(end, data.length * 2)];
            System.arraycopy(data, 0, grown, 0, length);
            data = grown;
        }
        System.arraycopy(bytes, 0, data, position, bytes.length);
        position = end;
        length = Math.max(length, end);
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public void close() {
    }
}
