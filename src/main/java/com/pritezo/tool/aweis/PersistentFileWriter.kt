/*
 * Wraps one FileOutputStream, opened from a stream, file or descriptor, so callers can append byte
 * arrays until they call close.
 */
package com.pritezo.tool.aweis

import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream

class PersistentFileWriter {

    private val outputStream: FileOutputStream

    constructor(outputStream: FileOutputStream) {
        this.outputStream = outputStream
    }

    constructor(file: File) {
        // Opening a File this way truncates any existing content.
        outputStream = FileOutputStream(file)
    }

    constructor(descriptor: FileDescriptor) {
        outputStream = FileOutputStream(descriptor)
    }

    fun append(byteArray: ByteArray) {
        outputStream.write(byteArray)
    }

    fun close() {
        outputStream.close()
    }
}
