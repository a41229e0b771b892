/*
 * Sets the watch clock in one of two ways. The first encodes a given instant and zone offset with
 * PbTimeUtil and sends them as packet cmd 3 key 5 with a timeout. The second delegates to
 * SystemTimeOperation. The one-argument setTime fills in the phone's zone offset and calls the
 * two-argument form.
 */
package com.pritezo.wearkit.prototb.internal.ability.base

import com.pritezo.wearkit.apis.ability.base.WKTimeAbility
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbTimeUtil
import com.pritezo.wearkit.prototb.internal.builtin.SystemTimeOperation
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.sendPacketWithTimeout
import com.pritezo.wearkit.prototb.internal.sendSimpleOperation
import io.reactivex.rxjava3.core.Completable
import java.util.TimeZone

internal class PbTimeAbility(
    private val connector: PbConnector,
) : WKTimeAbility {

    /** The phone's zone offset at [timeMillis] goes with it. */
    override fun setTime(timeMillis: Long): Completable {
        // TimeZone.getOffset returns milliseconds, including any daylight-saving shift in force at
        // that instant, so a summer and a winter timestamp in the same zone can send different
        // offsets.
        return setTime(timeMillis, TimeZone.getDefault().getOffset(timeMillis))
    }

    override fun setTime(timeMillis: Long, zoneOffset: Int): Completable {
        val info = PbTimeUtil.buildTimeInfo(timeMillis, zoneOffset)
        return connector.sendPacketWithTimeout(
            ProtocolPacket(3, 5, info.toByteArray())
        )
    }

    override fun applySystemTime(): Completable {
        // No time value is built here; what gets sent is decided entirely by SystemTimeOperation.
        return connector.sendSimpleOperation(SystemTimeOperation())
    }

}
