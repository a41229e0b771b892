/*
 * Decodes step records of 2, 6 or 8 bytes into FcStepData; isNewKind and withExtraData choose the
 * size. onHeader derives maxSteps from the header, and decode uses it to reject implausible
 * counts, so onHeader must run before that header's items are decoded.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data.decode

import com.pritezo.fitcloud.sdk.v2.model.data.FcStepData
import com.pritezo.fitcloud.sdk.v2.protocol.data.SyncDataParser
import timber.log.Timber

class StepDecoder(
    val isNewKind: Boolean,
    val withExtraData: Boolean,
) : DataDecoder<FcStepData>() {

    //step(u16) + [distance(u16) + calory(u16) + [extra_data(u16)]]
    private val packetSize = when {
        isNewKind -> {
            when {
                withExtraData -> 8
                else -> 6
            }
        }
        else -> 2
    }

    var maxSteps: Int = 3000

    override fun decode(time: Long, itemPacket: ByteArray) {
        // Items stamped after baseTime are dropped silently.
        if (time > baseTime) return
        // Big-endian u16, e.g. bytes 0x01 0x2C give 300 steps.
        val steps = ((itemPacket[0].toInt() and 0xFF) shl 8) or (itemPacket[1].toInt() and 0xFF)
        // Zero steps also takes the else branch and is logged, though the message reads as if the
        // count were too large.
        if (steps in 1..maxSteps) {
            var calory = 0
            var distance = 0
            var extraData = 0
            if (isNewKind) {
                distance = ((itemPacket[2].toInt() and 0xFF) shl 8) or (itemPacket[3].toInt() and 0xFF)
                calory = ((itemPacket[4].toInt() and 0xFF) shl 8) or (itemPacket[5].toInt() and 0xFF)
                if (withExtraData) {
                    extraData = ((itemPacket[6].toInt() and 0xFF) shl 8) or (itemPacket[7].toInt() and 0xFF)
                }
            }
            // Raw distance is divided by 100000 and calories by 1000, e.g. a raw distance of
            // 250000 becomes 2.5.
            items.add(FcStepData(time, steps, distance / 100000f, calory / 1000f, extraData))
        } else {
            Timber.w("step error:$steps > $maxSteps")
        }
    }

    override fun getPacketSize(): Int {
        return packetSize
    }

    override fun onHeader(header: SyncDataParser.DataHeader) {
        val uploadDays = (header.timestamp / 1000 / 60).toInt()
        // The header timestamp divided by 60000 and truncated sets the ceiling at 600 per unit.
        // For example, 600000 gives 10 and a ceiling of 6000, while any result up to 5 keeps the
        // floor of 3000.
        maxSteps = (600 * uploadDays).coerceAtLeast(3000)
    }
}
