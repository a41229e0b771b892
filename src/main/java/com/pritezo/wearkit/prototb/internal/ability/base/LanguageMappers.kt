package com.pritezo.wearkit.prototb.internal.ability.base

import com.pritezo.wearkit.apis.ability.base.WKLanguageAbility
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._LanguageInfo
import com.pritezo.wearkit.prototb.internal.pb._LanguageList
import io.reactivex.rxjava3.functions.Function

/** The device language, from a _LanguageInfo reply. */
internal object LanguageByteMapper : Function<ProtocolPacket, Byte> {
    override fun apply(t: ProtocolPacket): Byte = _LanguageInfo.parseFrom(t.data).language.toByte()
}

/** The languages the device supports, one byte each, from a _LanguageList reply. */
internal object LanguageListMapper : Function<ProtocolPacket, List<Byte>> {
    override fun apply(t: ProtocolPacket): List<Byte> = _LanguageList.parseFrom(t.data).items.toByteArray().toList()
}

internal class LanguageCompat : WKLanguageAbility.Compat {
    /** The device answers the list request (cmd 3, key 15). */
    override val isSupportLanguageList: Boolean = true
}
