/*
 * Decodes 4-byte temperature records into FcTemperatureData: an extra reading at offset 0 and the
 * main reading at offset 2, both read as 16-bit values and scaled by 1/100.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data.decode

import com.pritezo.fitcloud.sdk.v2.model.data.FcTemperatureData
import com.pritezo.wearkit.base.utils.BytesUtil

class TemperatureDecoder : DataDecoder<FcTemperatureData>() {

    private val packetSize = 4 //u16(temperatureExt)+u16(temperature)

    override fun getPacketSize(): Int {
        return packetSize
    }

    override fun decode(time: Long, itemPacket: ByteArray) {
        if (time > baseTime) return
        val temperature = BytesUtil.bytes2Short(itemPacket, 2, 2, true)
        // A main reading of zero or below drops the item, e.g. raw 3650 is kept as 36.5 while 0 is
        // skipped.
        if (temperature <= 0) return
        val temperatureExt = BytesUtil.bytes2Short(itemPacket, 0, 2, true)
        items.add(FcTemperatureData(time, temperature / 100f, temperatureExt / 100f))
    }
}
