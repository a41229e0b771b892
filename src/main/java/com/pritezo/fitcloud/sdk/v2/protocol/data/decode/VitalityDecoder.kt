/*
 * Decodes 2-byte vitality records into FcVitalityData, scaling the raw value by 1/100 and dropping
 * items stamped after baseTime.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data.decode

import com.pritezo.fitcloud.sdk.v2.model.data.FcVitalityData
import com.pritezo.wearkit.base.utils.BytesUtil

class VitalityDecoder : DataDecoder<FcVitalityData>() {

    private val packetSize = 2 //u16

    override fun getPacketSize(): Int {
        return packetSize
    }

    override fun decode(time: Long, itemPacket: ByteArray) {
        if (time > baseTime) return
        // No range check is applied, so a raw 0 is kept as 0.0.
        val vitality = BytesUtil.bytes2Int(itemPacket, 0, 2, true)
        items.add(FcVitalityData(time, vitality / 100f))
    }
}
