// Stand-in for the glasses/watch vendor SDK's app entities (com.base.sdk.entity.apps), not served:
// plain data, carried as JSON in the nodes of the SDK's apps (com.dornerex.sdk.NodeValue).
package com.base.sdk.entity.apps

import com.base.sdk.entity.common.WmWeek
import com.base.sdk.entity.settings.WmUnitInfo

/** The weekdays an alarm repeats on; bit n of the app's repeat value is [ordinal] n. */
enum class AlarmRepeatOption {
    MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;

    companion object {
        @JvmStatic
        fun fromValue(value: Int): Set<AlarmRepeatOption> = entries.filter { value and (1 shl it.ordinal) != 0 }.toSet()

        @JvmStatic
        fun toValue(options: Set<AlarmRepeatOption>): Int = options.fold(0) { bits, it -> bits or (1 shl it.ordinal) }
    }
}

data class WmAlarm(val alarmName: String, val hour: Int, val minute: Int, val repeatOptions: Set<AlarmRepeatOption>) {
    var isOn: Boolean = false
}

data class WmContact(val name: String, val number: String) {
    companion object {
        /** Null when the name or the number is empty. */
        @JvmStatic
        fun create(name: String?, number: String?): WmContact? =
            if (name.isNullOrEmpty() || number.isNullOrEmpty()) null else WmContact(name, number)
    }
}

/** A dial on the device; [status] 1 came with it; [curr] the one it shows. */
data class WmDial(val id: String, val status: Int, val curr: Boolean)

/** Finding: the device rings [count] times for [seconds]. */
data class WmFind(val count: Int, val seconds: Int)

data class WmLocation(val country: String, val city: String, val area: String, val lon: Double, val lat: Double)

enum class WmMusicControlType { MUSIC_REQUEST, PREV_SONG, NEXT_SONG, PLAY, PAUSE, PLAY_PAUSE, VOLUME_UP, VOLUME_DOWN }

data class WmMusicInfo(
    val album: String, val albumArtist: String, val state: Int, val position: Int, val volume: Int,
    val maxVolume: Int, val speed: Int, val artist: String, val lyric: String, val title: String, val duration: Int
)

data class WmNotification(val pkn: String, val title: String?, val content: String?, val time: String)

/** 1 when call and message notifications are on. */
data class WmNotificationSetting(val phoneCallState: Int, val msgState: Int)

data class TodayWeather(
    val curTemp: Int, val unit: WmUnitInfo.TemperatureUnit, val humidity: Int, val uvIndex: Int, val aqi: Int,
    val weatherCode: Int, val weatherDesc: String, val timestamp: Long, val hour: Int
)

data class WmWeatherForecast(
    val lowTemp: Int, val highTemp: Int, val curTemp: Float, val unit: WmUnitInfo.TemperatureUnit,
    val dayWindSpeed: Float, val nightWindSpeed: Float, val dayHumidity: Int, val nightHumidity: Int,
    val aqi: Int, val dayCode: Int, val nightCode: Int, val dayDesc: String, val nightDesc: String,
    val timestamp: Long, val week: WmWeek
)

data class WmWeather(
    val pubDate: Long, val location: WmLocation, val weatherForecast: List<WmWeatherForecast>,
    val todayWeather: List<TodayWeather>
)
