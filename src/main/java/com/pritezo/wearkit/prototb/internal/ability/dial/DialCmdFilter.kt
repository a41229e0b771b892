/*
 * Matches only packets with command 2 and key 72, the change notifications observed by
 * DialAbilityImpl.
 */
package com.pritezo.wearkit.prototb.internal.ability.dial

import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import io.reactivex.rxjava3.functions.Predicate

internal object DialCmdFilter : Predicate<ProtocolPacket> {
    override fun test(t: ProtocolPacket): Boolean {
        return t.cmd == 2.toByte() && t.key == 72.toByte()
    }
}
