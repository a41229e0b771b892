/*
 * Plays a stored file into the AiAudioSource pipeline. After the base class calls onStart, a
 * separate thread reads the file, sends each chunk through sendData with a 10 ms pause, and calls
 * stop when the file ends or with the exception if reading fails. Raw files go out in 1280-byte
 * pieces. Ogg Opus files are split into packets page by page.
 */
package com.pritezo.aikit.audio

import android.content.Context
import com.pritezo.aikit.model.AiAudioFormat
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import kotlin.concurrent.thread
import timber.log.Timber

class AiAudioSourceFile(
    context: Context,
    override val format: AiAudioFormat,
    file: File
) : AiAudioSource(context) {

    val file: File = file

    override fun onStart() {
        super.onStart()
        // Reading on its own thread keeps the main thread free. Calling stop from outside makes
        // isStarted false, which ends the read loops early.
        thread {
            try {
                if (!file.exists()) {
                    throw FileNotFoundException("File not exist: ${file.path}")
                }
                if (format.isOpus) {
                    readOggOpusFile()
                } else {
                    readRawFile()
                }
                stop()
            } catch (e: Exception) {
                Timber.w(e)
                stop(e)
            }
        }
    }

    private fun readRawFile() {
        FileInputStream(file).use { input ->
            val buffer = ByteArray(1280)
            var length = 0
            while (isStarted() && input.read(buffer).also { length = it } != -1) {
                // A short final read is copied so sendData gets only the bytes that were read.
                val data = if (length < buffer.size) {
                    buffer.copyOf(length)
                } else buffer
                sendData(data)
                Thread.sleep(10)
            }
        }
    }

    /**
     * The first two pages are skipped because in an Ogg Opus stream they carry the header packets,
     * not audio.
     */
    private fun readOggOpusFile() {
        DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
            var pageIndex = 0
            while (isStarted()) {
                val blocks = readOggPage(input) ?: break
                if (pageIndex >= 2) {
                    for (block in blocks) {
                        if (block.isNotEmpty() && isStarted()) {
                            sendData(block)
                            Thread.sleep(10)
                        }
                    }
                }
                pageIndex++
            }
        }
    }

    /**
     * Returns null at end of file before a page starts. Returns an empty list when the four bytes
     * read are not "OggS"; those bytes are consumed anyway.
     */
    private fun readOggPage(input: DataInputStream): List<ByteArray>? {
        val pattern = ByteArray(4)
        try {
            input.readFully(pattern)
        } catch (e: EOFException) {
            return null
        }
        if (pattern[0] == 'O'.code.toByte() && pattern[1] == 'g'.code.toByte() && pattern[2] == 'g'.code.toByte() && pattern[3] == 'S'.code.toByte()) {
            // Skips the rest of the 27-byte page header (version, type, granule position, serial,
            // sequence and checksum) up to the segment count.
            input.readFully(ByteArray(22))
            val segmentCount = input.readUnsignedByte()
            val segmentTable = ByteArray(segmentCount)
            input.readFully(segmentTable)
            val blocks: MutableList<ByteArray> = ArrayList()
            val buffer = ByteArrayOutputStream()
            for (i in 0 until segmentCount) {
                // Ogg lacing: a 255-byte segment continues the packet and a shorter one ends it.
                // For example, the table [255, 100] yields one 355-byte packet.
                val segmentBlock = segmentTable[i].toInt() and 0xFF
                if (segmentBlock > 0) {
                    val segment = ByteArray(segmentBlock)
                    input.readFully(segment)
                    buffer.write(segment)
                }
                if (segmentBlock < 0xFF) {
                    blocks.add(buffer.toByteArray())
                    buffer.reset()
                }
            }
            // A packet still open at the page end (last lacing value 255) is emitted here as a
            // separate block.
            if (buffer.size() > 0) {
                blocks.add(buffer.toByteArray())
            }
            return blocks
        }
        return emptyList()
    }
}
