/*
 * Converts between Java epoch milliseconds and device time, which counts whole seconds since
 * 2000-01-01 00:00:00 UTC. It also builds _TimeInfo messages that pair that timestamp with a zone
 * offset in seconds.
 */
package com.pritezo.wearkit.prototb.internal

import com.pritezo.wearkit.prototb.internal.pb._TimeInfo

import java.util.Calendar
import java.util.TimeZone

internal object PbTimeUtil {

    fun getBaseTimeMillis(): Long {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).run {
            set(2000, 0, 1, 0, 0, 0)
            set(Calendar.MILLISECOND, 0)
            timeInMillis
        }
    }

    fun buildTimeInfo(timeMills: Long, offsetMills: Int): _TimeInfo {
        return _TimeInfo.newBuilder()
            .setTimestamp(millisToDeviceSeconds(timeMills))
            .setZoneOffset(offsetMills / 1000)
            .build()
    }

    fun buildCurrentTimeInfo(): _TimeInfo {
        val nowMills = System.currentTimeMillis()
        // getOffset includes any daylight-saving shift in force at that instant.
        val offsetMills = TimeZone.getDefault().getOffset(nowMills)
        return buildTimeInfo(nowMills, offsetMills)
    }

    fun currentDeviceSeconds() = millisToDeviceSeconds(System.currentTimeMillis())

    fun millisToDeviceSeconds(timeMills: Long): Int {
        val seconds = ((timeMills / 1000L) - (getBaseTimeMillis() / 1000L)).toInt()
        // Times at or before the 2000 base clamp to 0; for example, 2000-01-01T00:01:40Z gives
        // 100.
        return if (seconds <= 0) 0 else seconds
    }

    fun secondsToDeviceMillis(timestamp: Int): Long {
        return timestamp * 1000L + getBaseTimeMillis()
    }
}
