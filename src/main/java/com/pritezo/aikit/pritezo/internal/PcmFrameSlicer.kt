/*
 * Cuts an arbitrary byte stream into 640-byte frames for onFrame, counts frames per turn and calls
 * onTurnFull every 1500 frames; flush sends whatever remains, trimmed to an even length. All
 * methods lock the same monitor, and the callbacks run while it is held. Because the lock is
 * reentrant, a callback may call back into the slicer on the same thread.
 */
package com.pritezo.aikit.pritezo.internal

import java.io.ByteArrayOutputStream

/**
 * PCM16LE 按 [FRAME_BYTES] 对齐的切片缓冲（纯逻辑、零设备依赖）。任意长度的流式数据由此整帧送出：
 *
 * - [offer]：并入后逐 [FRAME_BYTES] 整帧送出；每累计 [MAX_FRAMES_PER_TURN] 帧归零计数并回调 [onTurnFull]。
 * - [flush]：在 [onTurnFull] 回调期间调用时直接丢弃残余；否则残余按 2 字节对齐送出（< [MIN_FRAME_BYTES] 视为碎片丢弃；
 *   超 [MAX_FRAME_BYTES] 截断）。
 * - [resetTurn]：新话轮重置话轮帧计数。
 *
 * 全方法 `synchronized`，共享同一缓冲。
 */
class PcmFrameSlicer(
    private val onFrame: (ByteArray) -> Unit,
    private val onTurnFull: () -> Unit
) {
    private val buffer = ByteArrayOutputStream(FRAME_BYTES * 4)
    private var framesInTurn = 0
    private var inTurnFull = false

    /** 追加流式字节；每凑满一帧即回调 [onFrame]。累计达 [MAX_FRAMES_PER_TURN] 帧回调一次 [onTurnFull]（并归零计数）。 */
    @Synchronized
    fun offer(data: ByteArray) {
        if (data.isEmpty()) return
        buffer.write(data, 0, data.size)
        // Example: 1500 bytes into an empty buffer give two frames and leave 220 bytes buffered.
        while (buffer.size() >= FRAME_BYTES) {
            val all = buffer.toByteArray()
            val frame = all.copyOfRange(0, FRAME_BYTES)
            buffer.reset()
            if (all.size > FRAME_BYTES) buffer.write(all, FRAME_BYTES, all.size - FRAME_BYTES)
            onFrame(frame)
            framesInTurn += 1
            if (framesInTurn >= MAX_FRAMES_PER_TURN) {
                // 话轮满：归零计数；回调期间 flush 丢弃残余。
                framesInTurn = 0
                inTurnFull = true
                try {
                    onTurnFull()
                } finally {
                    inTurnFull = false
                }
            }
        }
    }

    /** 送出残余：处于 [onTurnFull] 回调中时丢弃；否则按 2 字节对齐送出残余（结尾奇数字节丢弃）。 */
    @Synchronized
    fun flush() {
        // During onTurnFull, flush returns without sending or clearing anything, so the leftover
        // stays buffered for later frames.
        if (inTurnFull) return
        val leftover = buffer.toByteArray()
        buffer.reset()
        val aligned = leftover.size - (leftover.size % 2)
        // 超上限截断：offer 已整帧送出，正常残余不足一帧。
        val send = if (aligned > MAX_FRAME_BYTES) MAX_FRAME_BYTES else aligned
        // The buffer is already cleared at this point, so a single leftover byte (aligned 0) is
        // dropped, not kept.
        if (send >= MIN_FRAME_BYTES) onFrame(leftover.copyOfRange(0, send))
    }

    /** 新话轮：重置话轮帧计数。 */
    @Synchronized
    fun resetTurn() {
        framesInTurn = 0
    }

    companion object {
        /** 每帧字节数。 */
        const val FRAME_BYTES = 640

        /** 每话轮帧数上限。 */
        const val MAX_FRAMES_PER_TURN = 1500

        /** flush 残余送出上限。 */
        const val MAX_FRAME_BYTES = 65536

        /** 残余最小有效长度（< 此值视为碎片丢弃）。 */
        const val MIN_FRAME_BYTES = 2
    }
}
