/*
 * Pushes weather to the device in three steps: the daily forecast list, then the hourly forecast
 * list, then current conditions. setWeather chains these with Completable.andThen, so each step is
 * subscribed only after the previous one completes, and an error ends the chain. The day and hour
 * lists become protobuf builders, with null entries skipped. Each list goes to a chunked encoder
 * whose sliceBytes packs an index range into one list message, with a maximum chunk of 7 days or
 * 12 hours. Current weather goes as a single packet through sendPacketWithTimeout. Support is read
 * from a device ability flag.
 */
package com.pritezo.wearkit.prototb.internal.ability.base

import com.pritezo.wearkit.apis.ability.base.WKWeatherAbility
import com.pritezo.wearkit.apis.model.weather.WKWeatherDay
import com.pritezo.wearkit.apis.model.weather.WKWeatherHour
import com.pritezo.wearkit.apis.model.weather.WKWeatherToday
import com.pritezo.wearkit.base.utils.substringMaxBytes
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbTimeUtil
import com.pritezo.wearkit.prototb.internal.isAbilityFlagSet
import com.pritezo.wearkit.prototb.internal.operation.ChunkedPacketOperation
import com.pritezo.wearkit.prototb.internal.operation.CommonResponseOperation
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._Weather
import com.pritezo.wearkit.prototb.internal.pb._WeatherDay
import com.pritezo.wearkit.prototb.internal.pb._WeatherDayList
import com.pritezo.wearkit.prototb.internal.pb._WeatherHour
import com.pritezo.wearkit.prototb.internal.pb._WeatherHourList
import com.pritezo.wearkit.prototb.internal.sendOperationCompletable
import com.pritezo.wearkit.prototb.internal.sendPacketWithTimeout
import io.reactivex.rxjava3.core.Completable

internal class WeatherAbilityImpl(
        private val connector: PbConnector
) : WKWeatherAbility {

    override val compat = object : WKWeatherAbility.Compat {
        override fun isSupport(): Boolean {
            // Weather support is bit 11 of the device ability
            return isAbilityFlagSet(
                connector.configFeature.getDeviceInfo(),
                "connector.configFeature.getDeviceInfo().ability",
                11
            )
        }
    }

    /**
     * Times arrive in seconds and are multiplied by 1000 before PbTimeUtil converts them to device
     * seconds, so a timestamp of 1,000 s is passed as 1,000,000 ms. A null type or typeN is sent
     * as -1. The city is cut with substringMaxBytes(31) before encoding.
     */
    private fun sendCurrentWeather(city: String, today: WKWeatherToday): Completable {
        val pkg = _Weather.newBuilder()
                .setCity(city.substringMaxBytes(31))
                .setUpdateTime(PbTimeUtil.millisToDeviceSeconds(today.timestampSeconds * 1000))
                .setCode(today.code)
                .setTempMin(today.tempMin)
                .setTempMax(today.tempMax)
                .setTempCurrent(today.tempCurrent)
                .setPressure(today.pressure)
                .setQuality(today.quality)
                .setHumidity(today.humidity)
                .setUltraviolet(today.ultraviolet)
                .setWindAngle(today.windAngle)
                .setWindScale(today.windScale)
                .setWindSpeed(today.windSpeed)
                .setVisibility(today.visibility)
                .setType(today.type ?: -1)
                .setCodeN(today.codeN)
                .setTypeN(today.typeN ?: -1)
                .setSunrise(PbTimeUtil.millisToDeviceSeconds(today.sunrise * 1000))
                .setSunset(PbTimeUtil.millisToDeviceSeconds(today.sunset * 1000))
                .build()

        return sendPacketWithTimeout(connector, ProtocolPacket(2, 64, pkg.toByteArray()))
    }

    private fun sendDays(days: List<WKWeatherDay>?): Completable {
        // A null or empty list completes at once without sending anything, so setWeather moves
        // straight on to the hours.
        if (days.isNullOrEmpty()) return Completable.complete()

        val list = ArrayList<_WeatherDay.Builder>()
        days.forEach {
            // Null days are skipped, so the builder list can be shorter than the input list.
            if (it == null) return@forEach
            list += _WeatherDay.newBuilder()
                    .setCode(it.code)
                    .setTempMin(it.tempMin)
                    .setTempMax(it.tempMax)
                    .setType(it.type ?: -1)
                    .setTimestamp(PbTimeUtil.millisToDeviceSeconds(it.timestampSeconds * 1000))
                    .setCodeN(it.codeN)
                    .setTypeN(it.typeN ?: -1)
                    .setPressure(it.pressure)
                    .setWindAngle(it.windAngle)
                    .setVisibility(it.visibility)
        }

        return sendOperationCompletable(
            connector,
            CommonResponseOperation(DayListSource(list))
        )
    }

    private fun sendHours(hours: List<WKWeatherHour>?): Completable {
        if (hours.isNullOrEmpty()) return Completable.complete()

        val list = ArrayList<_WeatherHour.Builder>()
        hours.forEach {
            // Null hours are skipped, the same way as null days in sendDays.
            if (it == null) return@forEach
            list += _WeatherHour.newBuilder()
                    .setCode(it.code)
                    .setTempCurrent(it.tempCurrent)
                    .setType(it.type ?: -1)
                    .setTimestamp(PbTimeUtil.millisToDeviceSeconds(it.timestampSeconds * 1000))
                    .setCodeN(it.codeN)
                    .setTypeN(it.typeN ?: -1)
        }

        return sendOperationCompletable(
            connector,
            CommonResponseOperation(HourListSource(list))
        )
    }

    /**
     * Order matters: days, then hours, then current weather. If the day transfer fails, the hour
     * and current-weather steps are never subscribed.
     */
    override fun setWeather(
        city: String,
        today: WKWeatherToday,
        days: List<WKWeatherDay>?,
        hours: List<WKWeatherHour>?
    ): Completable {
        return sendDays(days)
                .andThen(sendHours(hours))
                .andThen(sendCurrentWeather(city, today))
    }

    /**
     * totalLength is the number of builders. sliceBytes(start, end) copies items start until end
     * (end exclusive) into one _WeatherDayList, so sliceBytes(0, 7) packs items 0 to 6. The only
     * caller passes a non-null list, so the null branch is not reached here.
     */
    private class DayListSource(val days: List<_WeatherDay.Builder>?) : ChunkedPacketOperation.PacketEncoder {
        private val count = 7
        override val cmd: Byte get() = 2
        override val key: Byte get() = 83
        override val totalLength: Int get() = days?.size ?: 0
        override val maxChunkSize: Int get() = count
        override fun sliceBytes(start: Int, end: Int): ByteArray {
            val list = _WeatherDayList.newBuilder()
            if (days != null) {
                for (i in start until end) {
                    list.addItems(days[i])
                }
            }
            return list.build().toByteArray()
        }
    }

    /**
     * Works like DayListSource, but its maximum chunk is 12 hours: sliceBytes(12, 24) packs hourly
     * items 12 to 23 into one _WeatherHourList.
     */
    private class HourListSource(val hours: List<_WeatherHour.Builder>?) : ChunkedPacketOperation.PacketEncoder {
        private val count = 12
        override val cmd: Byte get() = 2
        override val key: Byte get() = 84
        override val totalLength: Int get() = hours?.size ?: 0
        override val maxChunkSize: Int get() = count
        override fun sliceBytes(start: Int, end: Int): ByteArray {
            val list = _WeatherHourList.newBuilder()
            if (hours != null) {
                for (i in start until end) {
                    list.addItems(hours[i])
                }
            }
            return list.build().toByteArray()
        }
    }

}
