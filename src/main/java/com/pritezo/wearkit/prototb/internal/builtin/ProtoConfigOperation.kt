package com.pritezo.wearkit.prototb.internal.builtin

import com.pritezo.wearkit.prototb.internal.operation.PacketOperation
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._NotificationConfig

/**
 * The last step of connecting, after the configs are read into [store]: tells the device that the
 * app is there to take its notifications (app 1), keeping the telephony setting the device reported.
 */
internal class ProtoConfigOperation(private val store: ProtoConfigStore) : PacketOperation() {
    override fun buildPacket(): ProtocolPacket {
        val config = _NotificationConfig.newBuilder()
            .setApp(1)
            .setTelephony(if (store.telephonyEnabled) 1 else 0)
            .build()
        return ProtocolPacket(2, 24, config.toByteArray())
    }
}
