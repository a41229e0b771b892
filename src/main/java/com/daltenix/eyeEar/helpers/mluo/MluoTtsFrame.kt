/*
 * Decodes one binary TTS audio message into a MluoTtsFrame. parse first tries the 24-byte header
 * layout, which it recognises by three marker bytes. It then tries the older layout with a 12-byte
 * prefix and returns null when neither fits. readUInt32BE reads every header integer.
 */
package com.daltenix.eyeEar.helpers.mluo

data class MluoTtsFrame(
    val messageId: Long,
    val sequence: Long,
    val isLast: Boolean,
    val payload: ByteArray
) {

    companion object {
        /**
         * 解析 Mluo TTS 音频帧。优先解析 24 字节协议头：
         * sequence 在 byte 4..7，message_id 在 byte 16..19，payload_length 在 byte 20..23。
         * 旧格式保留兼容：message_id 在 byte 8..11，payload 从 byte 12 开始。
         */
        fun parse(data: ByteArray): MluoTtsFrame? {
            if (data.size >= 24 && data[0] == 'W'.code.toByte() && data[1] == 'F'.code.toByte() && data[2] == 2.toByte()) {
                val sequence = readUInt32BE(data, 4)
                val messageId = readUInt32BE(data, 16)
                // Lengths of 2^31 or more turn negative in toInt and are rejected below. Any bytes
                // after the declared payload are ignored.
                val payloadLength = readUInt32BE(data, 20).toInt()
                if (payloadLength < 0 || data.size < 24 + payloadLength) return null

                // Only bit 0 counts: flags 0x03 gives isLast true, and 0x02 gives false.
                val flags = data[3].toInt() and 0xFF
                return MluoTtsFrame(
                    messageId = messageId,
                    sequence = sequence,
                    isLast = (flags and 0x01) == 1,
                    payload = data.copyOfRange(24, 24 + payloadLength)
                )
            }

            // This branch is also reached by marker-bearing data shorter than 24 bytes.
            if (data.size >= 12) {
                return MluoTtsFrame(
                    messageId = readUInt32BE(data, 8),
                    sequence = 1,
                    isLast = false,
                    payload = data.copyOfRange(12, data.size)
                )
            }

            return null
        }

        /**
         * A Long keeps values above Int.MAX_VALUE positive; the bytes 00 00 01 02 read as 258.
         */
        private fun readUInt32BE(data: ByteArray, offset: Int): Long {
            if (data.size < offset + 4) return 0L
            return ((data[offset].toLong() and 0xFF) shl 24) or
                ((data[offset + 1].toLong() and 0xFF) shl 16) or
                ((data[offset + 2].toLong() and 0xFF) shl 8) or
                (data[offset + 3].toLong() and 0xFF)
        }
    }
}
