/*
 * Builds one protocol packet from a command group, command and key data, and returns the
 * Completable that the connector's sendNoResponse gives for it.
 */
package com.pritezo.fitcloud.sdk.internal

import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.core.Completable

object PacketSender {
    @JvmStatic
    fun send(cmdGroup: Byte, cmd: Byte, keyData: ByteArray?, connector: FcConnectorImpl): Completable {
        return connector.sendNoResponse(FcProtocolPacket(cmdGroup, cmd, keyData))
    }
}
