package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import io.reactivex.rxjava3.functions.Function

/**
 * Parser for feature list packet
 *
 * This class provides functionality for parsing feature list data and enhancing it with
 * device-specific feature detection based on device info:
 * 1. Skip the first byte
 * 2. If the data has more than 2 bytes, extract all subsequent bytes as unsigned values
 * 3. Add 0x80 if the device supports feature 295
 * 4. Add 0x90 and 0x91 if the device supports feature 513
 * 5. Return complete list of supported features
 *
 * Empty data results in an exception.
 */
internal class FeatureListParser(
    private val info: FcDeviceInfo
) : Function<FcProtocolPacket, List<Int>> {

    override fun apply(packet: FcProtocolPacket): List<Int> {
        val list = ArrayList<Int>()

        val keyData = packet.keyData
        if (keyData == null || keyData.isEmpty()) {
            throw FcFormatException(packet)
        }

        if (keyData.size > 2) {
            // Extract subsequent bytes as feature IDs
            for (i in 1 until keyData.size) {
                val item = keyData[i].toInt() and 0xFF
                list.add(item)
            }
        }

        if (info.isSupportFeature(FcDeviceInfo.Feature.NUCLEIC_ACID_CODE)) {
            list.add(0x80)
        }

        if (info.isSupportFeature(FcDeviceInfo.Feature.QR_CODE_EXTENSION_1)) {
            list.add(0x90)
            list.add(0x91)
        }

        return list
    }
}
