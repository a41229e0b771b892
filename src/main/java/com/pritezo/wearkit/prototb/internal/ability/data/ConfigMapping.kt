/*
 * Converts the public alarm and monitor config models to and from their protobuf messages, copying
 * fields directly with no range checks, so the heart-rate ability can read device configs and send
 * edited ones. Each pair of functions covers the same fields in both directions.
 */
package com.pritezo.wearkit.prototb.internal.ability.data

import com.pritezo.wearkit.apis.model.config.WKBaseAlarmConfig
import com.pritezo.wearkit.apis.model.config.WKMonitorConfig
import com.pritezo.wearkit.prototb.internal.pb._BaseAlarm
import com.pritezo.wearkit.prototb.internal.pb._BaseMonitor

internal fun WKBaseAlarmConfig.toBaseAlarmPb(): _BaseAlarm {
    return _BaseAlarm.newBuilder()
        .setIsEnabled(isEnabled)
        .setMax(max)
        .setMin(min)
        .build()
}

internal fun WKMonitorConfig.toBaseMonitorPb(): _BaseMonitor {
    return _BaseMonitor.newBuilder()
        .setIsEnabled(isEnabled)
        .setStart(start)
        .setEnd(end)
        .setInterval(interval)
        .build()
}

internal fun _BaseAlarm.toBaseAlarmConfig(): WKBaseAlarmConfig {
    return WKBaseAlarmConfig(
        isEnabled, min, max
    )
}

internal fun _BaseMonitor.toMonitorConfig(): WKMonitorConfig {
    return WKMonitorConfig(
        isEnabled, start, end, interval
    )
}
