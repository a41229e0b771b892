/*
 * Checks FcPacketFrame's encoding of a packet into an 8-byte frame header and a 5-byte command
 * header, reassembly by its Assembler from 20-byte pieces with noise before them, skipping of a
 * frame that fails its CRC, and decode's refusal of a command shorter than its declared length.
 */
package com.pritezo.fitcloud.sdk

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.protocol.FcPacketFrame
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.wearkit.base.utils.CRCUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FcPacketFrameTest {

    @Test
    fun aFrameCarriesLengthCheckValueAndSequenceAndIsReadBackFromPieces() {
        val value = ByteArray(300) { it.toByte() }
        val frame = FcPacketFrame.encode(FcProtocolPacket(2, 0x5A, value), 0x1234)

        // 8 header bytes, 5 command-header bytes and 300 value bytes make 313.
        assertEquals(8 + 5 + 300, frame.size)
        val payload = frame.copyOfRange(8, frame.size)
        val crc = CRCUtil.calcCrc16(payload)
        // Frame header: 0xAB, 0, payload length 0x0131 = 305 (5 + 300), the payload's CRC-16 high
        // byte first, then the sequence 0x1234.
        assertArrayEquals(
            byteArrayOf(0xAB.toByte(), 0, 0x01, 0x31, (crc shr 8).toByte(), crc.toByte(), 0x12, 0x34),
            frame.copyOfRange(0, 8)
        )
        // Command header: group, version, key, 9-bit value length (300 = 0x12C).
        assertArrayEquals(byteArrayOf(2, 0, 0x5A, 0x01, 0x2C), payload.copyOfRange(0, 5))

        // Sent in pieces of 20 with noise before it: only the last piece completes the frame.
        val assembler = FcPacketFrame.Assembler()
        // Two noise bytes and the 313-byte frame make 315 bytes, so 16 pieces, the last of 15
        // bytes.
        val pieces = (byteArrayOf(0x00, 0x7F) + frame).toList().chunked(20).map { it.toByteArray() }
        pieces.dropLast(1).forEach { assertTrue(assembler.feed(it).isEmpty()) }
        val read = assembler.feed(pieces.last()).single()
        assertEquals(0x1234, read.sequence)
        val packet = FcPacketFrame.decode(read.payload)
        assertEquals(2.toByte(), packet.cmdId)
        assertEquals(0x5A.toByte(), packet.keyId)
        assertArrayEquals(value, packet.keyData)
    }

    @Test
    fun aFrameWithAWrongCheckValueIsDroppedAndTheNextOneIsRead() {
        val bad = FcPacketFrame.encode(FcProtocolPacket(2, 0x04, byteArrayOf(1, 2, 3)), 1)
        // A changed last byte alters the payload, so its CRC no longer matches the header.
        bad[bad.size - 1] = 9
        val good = FcPacketFrame.encode(FcProtocolPacket(2, 0x06, byteArrayOf(4)), 2)

        val frames = FcPacketFrame.Assembler().feed(bad + good)

        assertEquals(listOf(2), frames.map { it.sequence })
        assertArrayEquals(byteArrayOf(4), FcPacketFrame.decode(frames.single().payload).keyData)
    }

    @Test(expected = FcFormatException::class)
    fun aCommandShorterThanItsLengthIsMalformed() {
        // The header declares a value length of 10 (bytes 0 and 10), but only 2 value bytes
        // follow.
        FcPacketFrame.decode(byteArrayOf(2, 0, 0x04, 0, 10, 1, 2))
    }
}
