package com.pritezo.wearkit.base.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Random access to bytes, in a file or in memory.
 */
public interface IORandomAccess extends Closeable {

    void seek(long position) throws IOException;

    /** Reads up to len bytes; returns how many, or -1 at the end. */
    int read(byte[] buffer, int offset, int len) throws IOException;

    /** Reads up to buffer.length bytes; returns how many, or -1 at the end. */
    default int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    /** Reads exactly len bytes, or fails. */
    void readFully(byte[] buffer, int offset, int len) throws IOException;

    void write(byte[] bytes) throws IOException;

    long length() throws IOException;
}
