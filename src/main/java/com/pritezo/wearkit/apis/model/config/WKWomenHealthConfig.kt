package com.pritezo.wearkit.apis.model.config

import java.util.Date

/**
 * The women's health settings: [mode] 0 off, 1 menstruation, 2 pregnancy preparation, 3
 * pregnancy; reminders at [remindTime] (minutes of the day), [remindAdvance] days before; the
 * [cycle] and [duration] in days from the [latest] period's start, ending on day
 * [menstruationEnd]; [remindFlags] the reminders chosen one by one.
 */
data class WKWomenHealthConfig(
    val mode: Int = 0,
    val remindTime: Int = 0,
    val remindAdvance: Int = 0,
    val remindType: Int = 0,
    val cycle: Int = 0,
    val duration: Int = 0,
    val latest: Date = Date(0),
    val menstruationEnd: Int = 0,
    val remindFlags: Int = 0,
)
