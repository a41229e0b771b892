/*
 * Splits audio into chunks of at most 4096 bytes for a sink.
 */
package com.pritezo.aikit.mltcloud.internal

private const val ASR_CHUNK_SIZE_BYTES = 4096

internal fun writeAsrChunks(
    bytes: ByteArray,
    finish: Boolean,
    sink: (ByteArray, Boolean) -> Unit,
) {
    var offset = 0
    while (offset < bytes.size) {
        val end = (offset + ASR_CHUNK_SIZE_BYTES).coerceAtMost(bytes.size)
        sink(bytes.copyOfRange(offset, end), false)
        offset = end
    }
    // Only this closing empty chunk is marked finish. For example, 9000 bytes with finish give
    // 4096, 4096 and 808 bytes, then 0.
    if (finish) sink(ByteArray(0), true)
}
