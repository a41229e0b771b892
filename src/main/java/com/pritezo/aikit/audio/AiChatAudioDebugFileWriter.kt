/*
 * Streams debug audio bytes into a timestamped file under a "log" folder in external storage, but
 * only while AiChatPcmDebugConfig is enabled. The public create finds the first external files
 * directory and hands off to the internal create, which names the file and opens its stream. write
 * and close are synchronized and share one nullable stream. The first failed write, or a close,
 * nulls that stream, so every later write returns false. On close, a file that received no bytes
 * is deleted rather than kept.
 */
package com.pritezo.aikit.audio

import android.content.Context
import androidx.core.content.ContextCompat
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import timber.log.Timber

class AiChatAudioDebugFileWriter private constructor(
    val file: File,
    private var outputStream: OutputStream?
) {

    /**
     * Counts only bytes whose write succeeded; closeInternal reads it to decide whether to delete
     * the file.
     */
    private var bytesWritten = 0L

    @Synchronized
    fun write(data: ByteArray): Boolean {
        // Returns true even after the stream is gone, because nothing needed writing.
        if (data.isEmpty()) return true
        outputStream?.let { stream ->
            return runCatching {
                stream.write(data)
                bytesWritten += data.size
            }.onFailure {
                Timber.tag(TAG).w(it, "AI chat audio write failed: %s", file.path)
                // After a failure the stream is flushed, closed and nulled, so this writer stays
                // dead.
                closeInternal()
            }.isSuccess
        }
        // Reached only when the stream was already closed.
        return false
    }

    @Synchronized
    fun close() {
        closeInternal()
    }

    private fun closeInternal() {
        val stream = outputStream ?: return
        // Nulled before flushing so a repeated close returns at once, and a flush failure still
        // lets close run.
        outputStream = null

        runCatching { stream.flush() }
            .onFailure { Timber.tag(TAG).w(it, "AI chat audio flush failed: %s", file.path) }
        runCatching { stream.close() }
            .onFailure { Timber.tag(TAG).w(it, "AI chat audio close failed: %s", file.path) }

        // Deletes only when nothing was counted and the file on disk is empty, for example when
        // close comes right after create.
        if (bytesWritten == 0L && file.length() == 0L) {
            if (file.exists() && !file.delete()) {
                Timber.tag(TAG).w("Failed to delete empty AI chat audio: %s", file.path)
            }
            return
        }
        Timber.tag(TAG).i("AI chat audio saved: %s, bytes:%d", file.path, bytesWritten)
    }

    companion object {
        private const val TAG = "AiChatAudioDebug"

        fun create(
            context: Context,
            source: AiChatAudioSource,
            format: AiChatDebugAudioFormat
        ): AiChatAudioDebugFileWriter? {
            if (!AiChatPcmDebugConfig.enabled) return null
            val externalFilesDir = runCatching {
                // An empty array or a null first entry ends in null, so no writer is made.
                ContextCompat.getExternalFilesDirs(context, null).firstOrNull()
            }.onFailure {
                Timber.tag(TAG).w(it, "External files directory lookup failed")
            }.getOrNull() ?: return null

            return create(externalFilesDir, source, format)
        }

        /**
         * nowMillis and outputStreamFactory can be replaced, which fixes the file name and the
         * stream target.
         */
        internal fun create(
            externalFilesDir: File,
            source: AiChatAudioSource,
            format: AiChatDebugAudioFormat,
            nowMillis: () -> Long = System::currentTimeMillis,
            outputStreamFactory: (File) -> OutputStream = { file ->
                BufferedOutputStream(FileOutputStream(file))
            }
        ): AiChatAudioDebugFileWriter? {
            return runCatching {
                val saveDir = File(externalFilesDir, "log")
                if (!saveDir.exists() && !saveDir.mkdirs()) {
                    throw IllegalStateException("Unable to create AI chat audio directory: ${saveDir.path}")
                }

                val timestamp = nowMillis()
                // For example, XKSMART, PCM and time 1000 give log/xksmart_ai_chat_1000.pcm.
                val file = File(saveDir, "${source.filePrefix}_ai_chat_$timestamp.${format.fileExtension}")
                // Any exception from making the folder or from the factory is logged and turned
                // into null.
                AiChatAudioDebugFileWriter(file, outputStreamFactory(file))
            }.onFailure {
                Timber.tag(TAG).w(it, "AI chat audio file creation failed")
            }.getOrNull()
        }
    }
}
