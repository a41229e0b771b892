/*
 * Encodes hourly weather items into fixed 14-byte records for PacketEncoder. The buffer limit and
 * maxNumber set in init go to PacketEncoder, and toPacket wraps the output. maxWeatherCode, 13
 * unless given, is passed with each weather code to resolveCode.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.group

import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherHour
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import timber.log.Timber

class WeatherEncoder(
    list: List<FcWeatherHour>,
    bufferSize: Int?,
    maxNumber: Int,
    private val maxWeatherCode: Int = 13,
) : PacketEncoder<FcWeatherHour>(list) {

    init {
        Timber.tag("WeatherEncoder").i("bufferSize=$bufferSize, maxNumber=$maxNumber, maxWeatherCode=$maxWeatherCode")
        // Without a bufferSize the limit is 277; unlike ScheduleEncoder, no minimum is enforced.
        packetSizeLimit = bufferSize ?: 277
        this.maxNumber = maxNumber
    }

    override fun encode(index: Int, item: FcWeatherHour): ByteArray {
        // Layout: a constant byte, the index, four time bytes from encodeCompactTime, code,
        // temperature, wind force, ultraviolet, then big-endian 16-bit visibility and air quality.
        val packet = ByteArray(2 + 4 + 8)
        var off = 0
        packet[off++] = 0x0E
        packet[off++] = (index and 0xFF).toByte()
        val timeBytes = ProtocolPacketCodec.encodeCompactTime(item.timestamp)
        packet[off++] = timeBytes[0]
        packet[off++] = timeBytes[1]
        packet[off++] = timeBytes[2]
        packet[off++] = timeBytes[3]
        packet[off++] = ProtocolPacketCodec.resolveCode(item.weatherCode, maxWeatherCode).toByte()
        // Temperature, wind force and ultraviolet keep only their low 8 bits, so a temperature of
        // -5 is sent as 0xFB.
        packet[off++] = item.temperature.toByte()
        packet[off++] = item.windForce.toByte()
        packet[off++] = item.ultraviolet.toByte()
        // For example, a visibility of 10000 meters is sent as 0x27 0x10.
        packet[off++] = ((item.visibilityMeters shr 8) and 0xFF).toByte()
        packet[off++] = (item.visibilityMeters and 0xFF).toByte()
        packet[off++] = ((item.airQuality shr 8) and 0xFF).toByte()
        packet[off] = (item.airQuality and 0xFF).toByte()
        return packet
    }

    override fun toPacket(bytes: ByteArray): FcProtocolPacket {
        // The byte -0x79 is 0x87 when read unsigned.
        return FcProtocolPacket(0x08, -0x79, bytes)
    }
}
