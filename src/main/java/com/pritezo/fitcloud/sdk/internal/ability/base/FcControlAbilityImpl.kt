package com.pritezo.fitcloud.sdk.internal.ability.base

import com.pritezo.fitcloud.sdk.apis.ability.base.FcBatteryAbility
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.adapter.FcAbsResponseOperation
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.model.settings.FcBatteryStatus
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Single

/**
 * The battery of the watch: asked for with a status request (2/0xCB, kind 1), which the watch
 * answers with its status message (2/0xCA) of that kind, the same message it sends by itself when
 * the battery changes; see [BatteryStatusOperation].
 */
internal class FcControlAbilityImpl(private val connector: FcConnectorImpl) : FcBatteryAbility {

    /** The watch reports its battery when it has a battery status (feature 28). */
    override fun isSupportObserve(): Boolean = connector.featureConfig.deviceInfo.isSupportFeature(BATTERY_REPORT)

    override fun requestBattery(): Single<FcBatteryStatus> = connector.operation(BatteryStatusOperation()).singleOrError()

    override fun observeBattery(): Observable<FcBatteryStatus> = statusOf(FcMessageType.EVENT_BATTERY)

    override fun observeLowBatteryRemind(): Observable<FcBatteryStatus> = statusOf(FcMessageType.EVENT_LOW_BATTERY_REMIND)

    private fun statusOf(type: Int): Observable<FcBatteryStatus> {
        return connector.observeMessages()
            .filter { it.type == type && it.data is FcBatteryStatus }
            .map { it.data as FcBatteryStatus }
    }

    fun release() = Unit

    private companion object {
        const val BATTERY_REPORT = 28
    }
}

/**
 * Asks for the battery status. The reply's value: kind (1), a reserved byte, charging (1 = yes),
 * the battery count and the percentage; a reply that is shorter or of another kind is malformed.
 */
internal class BatteryStatusOperation : FcAbsResponseOperation<FcBatteryStatus>() {

    override val send: FcProtocolPacket get() = FcProtocolPacket(2, 0xCB.toByte(), byteArrayOf(KIND_BATTERY))

    override val receive: FcProtocolPacket get() = FcProtocolPacket(2, 0xCA.toByte())

    override var receiveCompose: ObservableTransformer<FcProtocolPacket, FcBatteryStatus> = ObservableTransformer { upstream ->
        upstream.map { packet ->
            val data = packet.keyData
            if (data == null || data.size < 5 || data[0] != KIND_BATTERY) throw FcFormatException(packet)
            FcBatteryStatus(data[2].toInt() == 1, data[3].toInt(), data[4].toInt())
        }
    }

    private companion object {
        const val KIND_BATTERY: Byte = 1
    }
}
