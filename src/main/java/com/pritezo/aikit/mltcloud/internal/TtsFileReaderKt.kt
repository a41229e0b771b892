/*
 * Small helpers for decoding TTS audio files: naming an error's type, checking that a buffer holds
 * whole 16-bit PCM samples, checking for cancellation, and guessing a file's format from its
 * leading bytes.
 */
package com.pritezo.aikit.mltcloud.internal

private const val BYTES_PER_SAMPLE = 2 // 16-bit PCM

/**
 * Anonymous classes have an empty simpleName, so they fall back to the literal name.
 */
fun decodeErrorType(error: Throwable): String =
    error.javaClass.simpleName.ifEmpty { "Throwable" }

/**
 * Example: a 3-byte buffer returns null because 3 % 2 is 1, and a 4-byte buffer is returned
 * unchanged.
 */
fun valid16BitPcmOrNull(pcm: ByteArray?): ByteArray? =
    pcm?.takeIf { it.isNotEmpty() && it.size % BYTES_PER_SAMPLE == 0 }

/**
 * The thread's interrupt flag is checked first; when it is set, the callback is not called.
 */
fun isTtsDecodeCancelled(isCancelled: () -> Boolean): Boolean =
    Thread.currentThread().isInterrupted || isCancelled()

/**
 * Each check first tests the size, so a short or empty header falls through to PCM.
 */
internal fun sniffFormat(header: ByteArray): TtsFileFormat = when {
    header.size >= 4 && header[0] == 'R'.code.toByte() && header[1] == 'I'.code.toByte() &&
        header[2] == 'F'.code.toByte() && header[3] == 'F'.code.toByte() -> TtsFileFormat.WAV
    header.size >= 4 && header[0] == 'O'.code.toByte() && header[1] == 'g'.code.toByte() &&
        header[2] == 'g'.code.toByte() && header[3] == 'S'.code.toByte() -> TtsFileFormat.OGG
    header.size >= 3 && header[0] == 'I'.code.toByte() && header[1] == 'D'.code.toByte() &&
        header[2] == '3'.code.toByte() -> TtsFileFormat.MP3
    // Matches an MP3 frame sync: 0xFF followed by a byte whose top three bits are set, such as
    // 0xFB.
    header.size >= 2 && header[0] == 0xFF.toByte() &&
        (header[1].toInt() and 0xE0) == 0xE0 -> TtsFileFormat.MP3
    else -> TtsFileFormat.PCM
}
