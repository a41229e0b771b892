/*
 * Buffers encoded preview frames and hands them out one at a time. A frame taken by pollFrame
 * stays pending until completeFrame is called with that same object. Size and head age are checked
 * on each enqueue and poll. When either limit is passed, the queue is cut back to the newest fresh
 * key frame, and after it empties only a key frame is accepted.
 */
package com.pritezo.wearkit.prototb.internal.ability.base.preview

import java.util.ArrayDeque

/**
 * Frame queue for preview stream.
 *
 * Policy:
 * - max 8 frames in queue
 * - max queue latency is 250ms
 * - when queue latency exceeds 250ms, drop stale frames to keep live feed
 * - only one frame can be in-flight at a time
 */
internal class FrameQueue {

    private val frames = ArrayDeque<Frame>()
    private var pendingFrame: Frame? = null
    private var pendingToken: Any? = null
    private var waitingForKeyFrame = true
    var dropped: Long = 0
        private set

    val size: Int
        get() = frames.size

    class Frame(
        val type: Int,
        val data: ByteArray,
        val timestamp: Long,
    )

    fun reset() {
        frames.clear()
        pendingFrame = null
        pendingToken = null
        waitingForKeyFrame = true
        dropped = 0
    }

    /**
     * Returns a token only when nothing is pending, in flight or queued; otherwise returns null.
     */
    fun acquireToken(): Any? {
        if (pendingToken != null || pendingFrame != null || frames.isNotEmpty()) {
            return null
        }
        return Any().also { pendingToken = it }
    }

    fun releaseToken(token: Any): Boolean {
        if (pendingToken !== token) return false
        pendingToken = null
        return true
    }

    /**
     * Returns null while a frame is in flight; otherwise trims, then takes the head as the pending
     * frame.
     */
    fun pollFrame(nowMillis: Long): Frame? {
        if (pendingFrame != null) return null
        trimQueue(nowMillis)
        return frames.pollFirst()?.also { pendingFrame = it }
    }

    fun isCurrent(frame: Frame): Boolean = pendingFrame === frame

    /**
     * Returns false for any frame that is not the pending one, for example after reset. A normal
     * completion also prunes the queue; a timeout does not.
     */
    fun completeFrame(frame: Frame, fromTimeout: Boolean, nowMillis: Long): Boolean {
        if (!isCurrent(frame)) return false
        pendingFrame = null
        if (!fromTimeout) {
            dropStaleFrames(nowMillis)
        }
        return true
    }

    fun enqueue(type: Int, data: ByteArray, nowMillis: Long) {
        // Empty data is ignored and not counted as dropped.
        if (data.isEmpty()) return
        trimQueue(nowMillis)
        if (waitingForKeyFrame && !isKeyFrame(type)) {
            dropped++
            return
        }
        frames.addLast(Frame(type, data, nowMillis))
        waitingForKeyFrame = false
        trimQueue(nowMillis)
    }

    fun trimQueue(nowMillis: Long) {
        if (frames.size > maxQueueSize || getHeadAgeMillis(nowMillis) > maxLatencyMillis) {
            dropStaleFrames(nowMillis)
        }
    }

    /**
     * Example at now=400 with key@0, delta@100, key@200, delta@300: key@0 is too old, so key@200
     * becomes the anchor. Two frames are dropped and two stay. With no fresh key frame, the loop
     * empties the queue.
     */
    fun dropStaleFrames(nowMillis: Long) {
        var latestValidKeyFrame: Frame? = null
        frames.forEach { frame ->
            if (isKeyFrame(frame.type) && (nowMillis - frame.timestamp) <= maxLatencyMillis) {
                latestValidKeyFrame = frame
            }
        }

        while (frames.isNotEmpty() && frames.peekFirst() !== latestValidKeyFrame) {
            frames.removeFirst()
            dropped++
        }

        if (frames.size > maxQueueSize) {
            dropped += frames.size
            frames.clear()
        }

        waitingForKeyFrame = frames.isEmpty()
    }

    fun getHeadAgeMillis(nowMillis: Long): Long {
        // A timestamp later than now counts as age 0.
        return frames.peekFirst()?.timestamp?.let { (nowMillis - it).coerceAtLeast(0L) } ?: 0L
    }

    companion object {
        const val maxQueueSize = 8
        const val maxLatencyMillis = 250L

        fun isKeyFrame(type: Int): Boolean = type == 2
    }
}
