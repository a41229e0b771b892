/*
 * Exposes the device language through the connector. The two queries send a data-less command-3
 * packet and turn the reply into a byte or a byte list with the shared mappers. setLanguage wraps
 * the byte in a _LanguageInfo protobuf and sends it with a timeout.
 */
package com.pritezo.wearkit.prototb.internal.ability.base

import com.pritezo.wearkit.apis.ability.base.WKLanguageAbility
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._LanguageInfo
import com.pritezo.wearkit.prototb.internal.requestPacket
import com.pritezo.wearkit.prototb.internal.sendPacketWithTimeout
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

internal class LanguageAbility(private val connector: PbConnector) : WKLanguageAbility {
    override val compat: WKLanguageAbility.Compat = LanguageCompat()

    override fun requestLanguage(): Single<Byte> {
        return connector.requestPacket(ProtocolPacket(3, 11))
            .map(LanguageByteMapper)
    }

    override fun requestSupportLanguageList(): Single<List<Byte>> {
        return connector.requestPacket(ProtocolPacket(3, 15))
            .map(LanguageListMapper)
    }

    override fun setLanguage(language: Byte): Completable {
        // The byte is widened with toInt, which keeps its sign, so a negative byte is written as a
        // negative int in the message.
        val languageInfo = _LanguageInfo.newBuilder()
            .setLanguage(language.toInt())
            .build()
        val packet = ProtocolPacket(3, 12, languageInfo.toByteArray())
        return connector.sendPacketWithTimeout(packet)
    }
}
