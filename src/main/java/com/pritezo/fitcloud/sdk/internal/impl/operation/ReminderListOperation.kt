/*
 * Decodes one reminder from a list reply: an 18-byte fixed block at the given offset, then a
 * counted list of two-byte times, then a length-prefixed UTF-8 name and a length-prefixed UTF-8
 * note. Each reply yields at most one reminder. An unknown type code, or any field that runs past
 * the data, throws FcFormatException.
 */
package com.pritezo.fitcloud.sdk.internal.impl.operation

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.ability.base.RemindAbilityImpl
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.model.FcRemind
import com.pritezo.fitcloud.sdk.v2.operation.ListReplyOperation
import com.pritezo.wearkit.base.model.config.TimeRangeConfig
import com.pritezo.wearkit.base.utils.BytesUtil

/**
 * Reads the reminders of the watch (2/0xDB). Each answer (2/0xDC) holds the total, then one
 * reminder as the watch takes it when it is set (see RemindAbilityImpl.addOrUpdateRemind).
 */
internal class ReminderListOperation : ListReplyOperation<FcRemind>(
    FcProtocolPacket(0x02, 0xDB.toByte()),
    FcProtocolPacket(0x02, 0xDC.toByte()),
) {
    /**
     * data[0] is the total number of reminders. When it is zero the watch has none, and nothing
     * after it is read. Otherwise the reminder starts at offset.
     */
    override fun decodeItems(packet: FcProtocolPacket, data: ByteArray, offset: Int): List<FcRemind> {
        if (data[0].toInt() == 0) return emptyList()
        // The fixed block has 18 bytes: the type code, two bytes not read here, enabled, repeat,
        // mode (1 means TIMES, anything else PERIOD), start, end and interval as two-byte numbers,
        // the do-not-disturb flag with its start and end, and the count of times at byte 17.
        if (offset + 18 > data.size) throw FcFormatException(packet)
        val type = RemindAbilityImpl.typeFromCode(data[offset].toInt() and 0xFF) ?: throw FcFormatException(packet)
        fun u16(i: Int) = BytesUtil.bytes2Int(data, offset + i, 2, true)
        val remind = FcRemind(type).apply {
            isEnabled = data[offset + 3].toInt() == 1
            repeat = data[offset + 4].toInt() and 0xFF
            mode = if (data[offset + 5].toInt() == 1) FcRemind.Mode.TIMES else FcRemind.Mode.PERIOD
            start = u16(6)
            end = u16(8)
            interval = u16(10)
            dnd = TimeRangeConfig(data[offset + 12].toInt() == 1, u16(13), u16(15))
        }
        val timeCount = data[offset + 17].toInt() and 0xFF
        var cursor = offset + 18
        // This check also covers the name length byte that follows the times. With 3 times, the
        // data must reach offset + 18 + 6 + 1.
        if (cursor + timeCount * 2 + 1 > data.size) throw FcFormatException(packet)
        repeat(timeCount) {
            remind.times.add(BytesUtil.bytes2Int(data, cursor, 2, true))
            cursor += 2
        }
        val nameLength = data[cursor].toInt() and 0xFF
        // This check covers the name and also the note length byte that follows it.
        if (cursor + 2 + nameLength > data.size) throw FcFormatException(packet)
        remind.name = String(data, cursor + 1, nameLength, Charsets.UTF_8)
        cursor += 1 + nameLength
        val noteLength = data[cursor].toInt() and 0xFF
        if (cursor + 1 + noteLength > data.size) throw FcFormatException(packet)
        remind.note = String(data, cursor + 1, noteLength, Charsets.UTF_8)
        return listOf(remind)
    }
}
