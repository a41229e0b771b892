/*
 * Builds danmu byte records and groups them into packets. encodeDanMu lays out one record.
 * encodeAll encodes every item, fills chunks greedily in list order, and then prefixes each chunk
 * with the total chunk count and its zero-based index. No state is kept between calls.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.group

import com.pritezo.fitcloud.sdk.v2.model.special.ugreen.FcUGreenDanMu
import com.pritezo.wearkit.base.utils.substringMaxBytes

/**
 * 特殊协议弹幕编码
 * 每个包：第 1 字节表示该命令的所有的包数，第 2 字节表示是第几个包，之后为若干条弹幕。
 *
 * 一条弹幕：
 * 第 1 字节：该条弹幕其余部分的长度
 * 第 2 字节：弹幕特效/播放类型
 * 第 3 字节：弹幕内容的字节数 n（最多 128）
 * 之后 n 字节：弹幕内容
 * 之后 4 字节：弹幕颜色，依次为 R、G、B、A
 * 之后 1 字节：字体大小
 * 之后 1 字节：动画
 * 之后 1 字节：滚动速度
 * 之后 2 字节：显示位置 Y
 */
object DanMuEncoder {

    const val PACKET_HEADER_SIZE = 2

    const val DEFAULT_BUFFER_SIZE = 277

    fun encodeDanMu(item: FcUGreenDanMu): ByteArray {
        // Text is cut to at most 128 bytes, then encoded with Kotlin's default UTF-8. A null from
        // substringMaxBytes yields empty content.
        val content = item.text.substringMaxBytes(128)?.toByteArray() ?: ByteArray(0)
        // The fixed fields take 12 bytes, so 5 bytes of text make a 17-byte record.
        val result = ByteArray(1 + 1 + 1 + content.size + 4 + 1 + 1 + 1 + 2)
        var offset = 0
        // The first byte counts the bytes after it, e.g. 16 for a 17-byte record.
        result[offset++] = (result.size - 1).toByte()
        result[offset++] = item.type.toByte()
        result[offset++] = content.size.toByte()
        content.copyInto(result, offset)
        offset += content.size
        // ARGB color written as R, G, B, A
        result[offset++] = (item.color ushr 16 and 0xFF).toByte()
        result[offset++] = (item.color ushr 8 and 0xFF).toByte()
        result[offset++] = (item.color and 0xFF).toByte()
        result[offset++] = (item.color ushr 24 and 0xFF).toByte()

        // fontSize
        result[offset++] = item.fontSizePx.coerceIn(0, 255).toByte()
        result[offset++] = item.animation.toByte()
        result[offset++] = item.walkSpeedPxPerSec.coerceIn(0, 255).toByte()
        // YAxis
        val yPx = item.y.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
        result[offset++] = (yPx shr 8 and 0xFF).toByte()
        result[offset] = (yPx and 0xFF).toByte()
        return result
    }

    /**
     * 将多条弹幕编码为完整通信数据，按 bufferSize 分组拆包。
     */
    fun encodeAll(
        items: List<FcUGreenDanMu>,
        bufferSize: Int = DEFAULT_BUFFER_SIZE,
    ): List<ByteArray> {
        if (items.isEmpty()) return emptyList()
        // The capacity is never below 3: two header bytes plus one data byte.
        val capacity = bufferSize.coerceAtLeast(PACKET_HEADER_SIZE + 1)
        val messages = ArrayList<ByteArray>(items.size)
        items.forEach { messages.add(encodeDanMu(it)) }
        val chunks = ArrayList<List<ByteArray>>()
        var currentChunk = ArrayList<ByteArray>()
        var currentChunkSize = PACKET_HEADER_SIZE
        messages.forEach { message ->
            if (currentChunk.isNotEmpty() && currentChunkSize + message.size > capacity) {
                chunks.add(currentChunk)
                currentChunk = ArrayList()
                currentChunkSize = PACKET_HEADER_SIZE
            }
            currentChunk.add(message)
            currentChunkSize += message.size
        }
        if (currentChunk.isNotEmpty()) chunks.add(currentChunk)

        val total = chunks.size
        return chunks.mapIndexed { index, dataGroup ->
            val payloadSize = dataGroup.sumOf { it.size }
            val payload = ByteArray(PACKET_HEADER_SIZE + payloadSize)
            // Count and index each take one byte.
            payload[0] = total.toByte()
            payload[1] = index.toByte()
            var offset = PACKET_HEADER_SIZE
            dataGroup.forEach {
                System.arraycopy(it, 0, payload, offset, it.size)
                offset += it.size
            }
            payload
        }
    }
}
