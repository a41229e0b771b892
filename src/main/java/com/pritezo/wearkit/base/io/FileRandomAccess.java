/*
 * Puts a RandomAccessFile behind the random-access interface, passing each call straight through,
 * so the cursor is the file pointer and this object owns the file until closed.
 */
package com.pritezo.wearkit.base.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** {@link IORandomAccess} over a file, opened for reading and writing. */
public class FileRandomAccess implements IORandomAccess {
    private final RandomAccessFile file;

    public FileRandomAccess(File file) throws IOException {
        // Mode rw creates the file when it is missing and throws an IOException if it cannot be
        // opened for writing.
        this.file = new RandomAccessFile(file, "rw");
    }

    /** Over a file already open; closing this closes it. */
    public FileRandomAccess(RandomAccessFile file) {
        this.file = file;
    }

    @Override
    public void seek(long position) throws IOException {
        file.seek(position);
    }

    @Override
    public int read(byte[] buffer, int offset, int len) throws IOException {
        return file.read(buffer, offset, len);
    }

    @Override
    public void readFully(byte[] buffer, int offset, int len) throws IOException {
        file.readFully(buffer, offset, len);
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        // Writing past the end lengthens the file.
        file.write(bytes);
    }

    @Override
    public long length() throws IOException {
        return file.length();
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
