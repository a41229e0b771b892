/*
 * Re-chunks a byte stream so that every returned array has an even length, carrying an odd last
 * byte in pending (-1 when there is none) into the next push.
 */
package com.pritezo.aikit.pritezo.internal

/**
 * PCM16LE 对齐工具：保证每个输出块长度为偶数字节（恒整样本）。溢出的
 * 末单字节留待与下一块拼接（[push] 内自带 carry，调用方不必另持状态）。仅零依赖纯逻辑。
 */
class PcmEvenAligner {
    private var pending = -1

    fun push(buffer: ByteArray, length: Int): ByteArray {
        if (length <= 0) return ByteArray(0)
        val pendingByte = if (pending >= 0) pending else null
        val totalLength = length + if (pendingByte == null) 0 else 1
        val alignedLength = totalLength % 2
        val output = ByteArray(totalLength - alignedLength)
        var outputOffset = 0
        if (pendingByte != null && output.isNotEmpty()) {
            output[outputOffset++] = pendingByte.toByte()
        }
        val bufferStart = 0
        val copiedBufferLength = output.size - outputOffset
        System.arraycopy(buffer, bufferStart, output, outputOffset, copiedBufferLength)
        // Example: pushing 5 bytes returns 4 and holds byte 4; a following push of 3 returns the
        // held byte plus those 3 bytes and clears pending.
        pending = if (alignedLength == 1) buffer[length - 1].toInt() and 0xFF else -1
        return output
    }
}
