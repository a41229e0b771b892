// Stand-in for the glasses/watch vendor SDK's common entities (com.base.sdk.entity.common), not
// served: plain data.
package com.base.sdk.entity.common

data class WmTimeRange(val startHour: Int, val startMinute: Int, val endHour: Int, val endMinute: Int)

data class WmNoDisturb(val isEnabled: Boolean, val timeRange: WmTimeRange)

/** A reminder's interval, [value] in steps of 30 minutes. */
enum class WmTimeFrequency(val value: Int) { EVERY_30_MINUTES(1), EVERY_1_HOUR(2), EVERY_1_HOUR_30_MINUTES(3) }

/** In the order of Calendar.DAY_OF_WEEK. */
enum class WmWeek { SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY }

/** The free bytes of one storage of the device. */
data class WmDeviceStorageInfo(val memory: Long)
