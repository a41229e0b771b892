/*
 * Splits byte chunks of any size into fixed frames, runs detect on each full frame, and calls
 * onSpeechChanged only when the speaking state flips. The state starts as silent. Calls are
 * serialized, and close calls release only once.
 */
package com.pritezo.aikit.starburst.internal

internal class StarBurstChatVad(
    private val frameBytes: Int,
    private val detect: (ByteArray) -> Int,
    private val release: () -> Unit,
) : AutoCloseable {
    private val pending = ByteArray(frameBytes)
    private var pendingSize = 0
    private var speaking = false
    private var closed = false

    @Synchronized
    fun accept(data: ByteArray, onSpeechChanged: (Boolean) -> Unit) {
        if (closed) return
        var offset = 0
        // The monitor is reentrant, so a close() made inside onSpeechChanged stops this loop
        // partway through.
        while (!closed && offset < data.size) {
            // With 960-byte frames, chunks of 500 then 500 bytes fill 500, then 460, then call
            // detect. The last 40 bytes start the next frame.
            val count = minOf(frameBytes - pendingSize, data.size - offset)
            data.copyInto(
                destination = pending,
                destinationOffset = pendingSize,
                startIndex = offset,
                endIndex = offset + count,
            )
            pendingSize += count
            offset += count
            if (pendingSize == frameBytes) {
                pendingSize = 0
                // The same pending array is passed every time and gets overwritten by the next
                // frame.
                update(detect(pending), onSpeechChanged)
            }
        }
    }

    // Status 1 marks speech, 2 marks silence; any other status keeps the current state.
    private fun update(status: Int, onSpeechChanged: (Boolean) -> Unit) {
        val next = when (status) {
            1 -> true
            2 -> false
            else -> return
        }
        if (next != speaking) {
            speaking = next
            onSpeechChanged(next)
        }
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        pendingSize = 0
        release()
    }
}
