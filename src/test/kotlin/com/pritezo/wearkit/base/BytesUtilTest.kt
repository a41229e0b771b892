/*
 * Plain JUnit checks of the byte, hex, flag and CRC helpers, with no Android runtime needed.
 */
package com.pritezo.wearkit.base

import com.pritezo.wearkit.base.utils.BytesUtil
import com.pritezo.wearkit.base.utils.CRCUtil
import com.pritezo.wearkit.base.utils.FlagUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BytesUtilTest {

    @Test
    fun multiByteValuesFollowTheByteOrder() {
        val bytes = byteArrayOf(0x12, 0x34, 0x56, 0x78)
        // The last argument picks big-endian when true.
        assertEquals(0x12345678, BytesUtil.bytes2Int(bytes, 0, 4, true))
        assertEquals(0x78563412, BytesUtil.bytes2Int(bytes, 0, 4, false))
        // Offset 1, length 2, little-endian reads 0x34 then 0x56 as 0x5634.
        assertEquals(0x5634, BytesUtil.bytes2Int(bytes, 1, 2, false))
        assertArrayEquals(bytes, BytesUtil.int2Bytes(0x12345678, true))
        assertArrayEquals(byteArrayOf(0x34, 0x12), BytesUtil.short2Bytes(0x1234, false))
        // Values are read unsigned, shorts signed.
        assertEquals(0xFFFF, BytesUtil.bytes2Int(byteArrayOf(-1, -1), 0, 2, true))
        assertEquals((-2).toShort(), BytesUtil.bytes2Short(byteArrayOf(-2, -1), 0, 2, false))
        assertEquals(0xFFFFFFFFL, BytesUtil.bytes2Long(byteArrayOf(-1, -1, -1, -1), true))
    }

    @Test
    fun hexTextRoundTripsAndRejectsBadInput() {
        val bytes = byteArrayOf(0x0A, -1, 0)
        // The display form is uppercase and separated by spaces, while the internal form is
        // lowercase with no separators.
        assertEquals("0A FF 00", BytesUtil.bytes2HexStr(bytes))
        assertEquals("0aff00", BytesUtil.internalBytes2HexStr(bytes))
        assertArrayEquals(bytes, BytesUtil.internalHexStr2Bytes("0aff00"))
        // Odd length and non-hex characters both give null rather than an exception.
        assertNull(BytesUtil.internalHexStr2Bytes("0af"))
        assertNull(BytesUtil.internalHexStr2Bytes("zz"))
        // A null part is skipped.
        assertArrayEquals(byteArrayOf(1, 2, 3), BytesUtil.merge(byteArrayOf(1), null, byteArrayOf(2, 3)))
    }

    @Test
    fun flagsInValuesAndBitFields() {
        assertTrue(FlagUtil.isFlagEnabled(0b0110, 0b0100))
        // All bits of the flag must be set: 0b0110 and 0b1100 share only 0b0100, so this is false.
        assertFalse(FlagUtil.isFlagEnabled(0b0110, 0b1100))
        // This matches clearing the bits of 0b0110 (1101 becomes 1001) and then setting 0b0010,
        // which gives 1011.
        assertEquals(0b1011, FlagUtil.setFlag(0b1101, 0b0010, 0b0110))
        val field = ByteArray(6)
        FlagUtil.setFlagEnabled(field, 2, 9, true)
        // Bit 9 counted from byte 2 falls in byte 2 + 9/8 = 3 at bit 9 % 8 = 1, which is 0x02.
        assertEquals(0x02.toByte(), field[3])
        assertTrue(FlagUtil.isFlagEnabled(field, 2, 9))
        // Bit 40 would be byte 7, past the six-byte field, and it reads as not set instead of
        // throwing.
        assertFalse(FlagUtil.isFlagEnabled(field, 2, 40))
    }

    @Test
    fun crc16MatchesTheReflectedPolynomial() {
        // CRC-16/ARC of "123456789" is 0xBB3D; a CRC carried across two buffers gives the same.
        val data = "123456789".toByteArray()
        assertEquals(0xBB3D, CRCUtil.calcCrc16(data))
        // The CRC of the first four bytes seeds the run over the remaining five.
        assertEquals(0xBB3D, CRCUtil.calcCrc16(CRCUtil.calcCrc16(data, 0, 4), data, 4, 5))
        // The same data under the BUYPASS variant gives its own check value.
        assertEquals(0xFEE8, CRCUtil.calcCrc16Buypass(data))
    }
}
