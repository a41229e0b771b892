package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.functions.Predicate

/**
 * Predicate for filtering packets with specific command and key IDs.
 *
 * This object provides functionality to filter FcProtocolPacket instances based on
 * specific command ID and key ID values. Specifically, it checks for:
 * - Command ID: 2
 * - Key ID: -98
 */
internal object Key98Predicate : Predicate<FcProtocolPacket> {

    override fun test(packet: FcProtocolPacket) = packet.isKey98Packet()
}

/**
 * Checks if the given packet matches the specific command and key ID criteria.
 *
 * @return true if the packet has cmdId == 2 and keyId == -98, false otherwise
 */
private fun FcProtocolPacket.isKey98Packet(): Boolean {
    return (cmdId == 2.toByte() && keyId == (-98).toByte())
}
