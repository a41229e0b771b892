package com.pritezo.fitcloud.sdk.v2.protocol.group

import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.settings.FcContacts

/**
 * The contacts for the watch, each as its name and number (length and UTF-8 bytes). A watch with
 * a mailbox takes numbers of up to [MAILBOX_NUMBER_BYTES] bytes, others [NUMBER_BYTES].
 */
class ContactsEncoder(contacts: List<FcContacts>?, private val isSupportMailbox: Boolean) :
    PacketEncoder<FcContacts>(contacts.orEmpty()) {

    init {
        packetSizeLimit = 180
        maxNumber = 100
    }

    override fun encode(index: Int, item: FcContacts): ByteArray {
        val name = ScheduleEncoder.encodeText(item.name, FcContacts.NAME_MAX_BYTES)
        val number = ScheduleEncoder.encodeText(item.number, if (isSupportMailbox) MAILBOX_NUMBER_BYTES else NUMBER_BYTES)
        return byteArrayOf(name.size.toByte()) + name + byteArrayOf(number.size.toByte()) + number
    }

    override fun toPacket(bytes: ByteArray): FcProtocolPacket = FcProtocolPacket(0x02, 0x5A, bytes)

    companion object {
        const val NUMBER_BYTES = 20
        const val MAILBOX_NUMBER_BYTES = 64

        /** Reads the contacts of one answer of the watch: a total, then the contacts as encoded here. */
        fun decode(data: ByteArray, offset: Int): List<FcContacts> {
            val list = ArrayList<FcContacts>()
            var cursor = offset
            while (cursor < data.size) {
                val nameLength = data[cursor].toInt() and 0xFF
                if (cursor + 2 + nameLength > data.size) break
                val name = String(data, cursor + 1, nameLength, Charsets.UTF_8)
                val numberLength = data[cursor + 1 + nameLength].toInt() and 0xFF
                val numberStart = cursor + 2 + nameLength
                if (numberStart + numberLength > data.size) break
                list.add(FcContacts(name, String(data, numberStart, numberLength, Charsets.UTF_8)))
                cursor = numberStart + numberLength
            }
            return list
        }
    }
}
