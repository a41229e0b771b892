/*
 * Decodes 8-byte temperature records that carry their own time: four time bytes, then the extra
 * reading, then the main reading. Each reading is scaled by 1/100 into FcTemperatureData.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data.decode

import com.pritezo.fitcloud.sdk.v2.model.data.FcTemperatureData
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import com.pritezo.wearkit.base.utils.BytesUtil
import java.util.GregorianCalendar

class TemperatureTimeDecoder : DataDecoder<FcTemperatureData>() {

    private val calendar = GregorianCalendar()

    private val packetSize = 8 // u32(time)+u16+u16

    override fun getPacketSize(): Int {
        return packetSize
    }

    override fun decode(time: Long, itemPacket: ByteArray) {
        // The time argument is ignored; it is shadowed by the time parsed from the packet's first
        // four bytes through this decoder's calendar.
        val time = ProtocolPacketCodec.parseSecondTimestamp(itemPacket, 0, calendar)
        // Because the time comes from the packet, the baseTime cutoff checks the device's own
        // stamp.
        if (time > baseTime) return
        val temperature = BytesUtil.bytes2Short(itemPacket, 6, 2, true)
        // A main reading of zero or below drops the item, as in TemperatureDecoder.
        if (temperature <= 0) return
        val temperatureExt = BytesUtil.bytes2Short(itemPacket, 4, 2, true)
        items.add(FcTemperatureData(time, temperature / 100f, temperatureExt / 100f))
    }
}
