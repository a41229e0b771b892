package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.adapter.FcAbsResponseOperation
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.settings.FcContacts
import com.pritezo.fitcloud.sdk.v2.model.settings.FcCustomCard
import com.pritezo.fitcloud.sdk.v2.model.settings.FcCustomCardsLimit
import com.pritezo.fitcloud.sdk.v2.model.settings.FcHabit
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import com.pritezo.fitcloud.sdk.v2.protocol.group.ContactsEncoder
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.ObservableTransformer

/** Reads the contacts of the watch (2/0x5B, answered by 2/0x5C). */
internal class ContactsRequestOperation : ListReplyOperation<FcContacts>(
    FcProtocolPacket(0x02, 0x5B),
    FcProtocolPacket(0x02, 0x5C),
) {
    override fun decodeItems(packet: FcProtocolPacket, data: ByteArray, offset: Int): List<FcContacts> {
        return ContactsEncoder.decode(data, offset)
    }
}

/** Reads the habits of the watch (2/0x65, answered by 2/0x66 with one habit each after its index). */
internal class HabitListOperation(private val withAchieveInfo: Boolean) : ListReplyOperation<FcHabit>(
    FcProtocolPacket(0x02, 0x65),
    FcProtocolPacket(0x02, 0x66),
) {
    override fun decodeItems(packet: FcProtocolPacket, data: ByteArray, offset: Int): List<FcHabit> {
        if (data[0].toInt() == 0) return emptyList()
        if (offset + 1 >= data.size) throw FcFormatException(packet)
        return listOf(ProtocolPacketCodec.decodeHabit(packet, data, offset + 1, withAchieveInfo).first)
    }
}

/**
 * Reads the custom cards (2/0xC8, answered by 2/0xC9): how many the watch takes, the bytes of
 * title and content it takes, a count and each card as id, title (length and bytes) and content
 * (2-byte length and bytes).
 */
internal class CustomCardsLimitOperation : FcAbsResponseOperation<FcCustomCardsLimit>() {

    override val send: FcProtocolPacket get() = FcProtocolPacket(0x02, 0xC8.toByte())

    override val receive: FcProtocolPacket get() = FcProtocolPacket(0x02, 0xC9.toByte())

    override var receiveCompose: ObservableTransformer<FcProtocolPacket, FcCustomCardsLimit> =
        ObservableTransformer { upstream -> upstream.map { decode(it) } }

    private fun decode(packet: FcProtocolPacket): FcCustomCardsLimit {
        val data = packet.keyData
        if (data == null || data.size < 4) throw FcFormatException(packet)
        val count = data[3].toInt() and 0xFF
        var offset = 4
        val cards = ArrayList<FcCustomCard>(count)
        repeat(count) {
            if (offset + 2 > data.size) throw FcFormatException(packet)
            val id = data[offset].toInt() and 0xFF
            val titleLength = data[offset + 1].toInt() and 0xFF
            val contentAt = offset + 2 + titleLength
            if (contentAt + 2 > data.size) throw FcFormatException(packet)
            val contentLength = BytesUtil.bytes2Int(data, contentAt, 2, true)
            if (contentAt + 2 + contentLength > data.size) throw FcFormatException(packet)
            cards.add(
                FcCustomCard(
                    id,
                    String(data, offset + 2, titleLength, Charsets.UTF_8),
                    String(data, contentAt + 2, contentLength, Charsets.UTF_8),
                )
            )
            offset = contentAt + 2 + contentLength
        }
        return FcCustomCardsLimit(data[0].toInt() and 0xFF, BytesUtil.bytes2Int(data, 1, 2, true), cards)
    }
}

/** Sets the watch's clock to the given local date and time. */
internal class SetDateTimeOperation(
    private val year: Int,
    private val month: Int,
    private val day: Int,
    private val hour: Int,
    private val minute: Int,
    private val second: Int,
) : FcAbsResponseOperation<Unit>() {

    override val send: FcProtocolPacket
        get() = ProtocolPacketCodec.buildSetTimeRequest(year, month, day, hour, minute, second)

    override val receive: FcProtocolPacket? get() = null
}

/** Sends the user's sex, age, height (cm) and weight (in 0.1 kg) (3/0x05). */
internal class UserInfoOperation : FcAbsResponseOperation<Unit>() {

    @Volatile
    private var info = byteArrayOf(1, 25, 0, 170.toByte(), 2, 188.toByte())

    /** Stores the values; true when they differ from the ones stored before. */
    fun setUserInfo(sex: Boolean, age: Int, height: Float, weight: Float): Boolean {
        val heightCm = height.toInt().coerceIn(0, 0xFFFF)
        val weightTenths = (weight * 10).toInt().coerceIn(0, 0xFFFF)
        val newInfo = byteArrayOf(if (sex) 1 else 0, age.coerceIn(0, 255).toByte()) +
            BytesUtil.short2Bytes(heightCm.toShort(), true) + BytesUtil.short2Bytes(weightTenths.toShort(), true)
        val changed = !newInfo.contentEquals(info)
        info = newInfo
        return changed
    }

    override val send: FcProtocolPacket get() = FcProtocolPacket(0x03, 0x05, info)

    override val receive: FcProtocolPacket? get() = null
}
