/*
 * Declares schedule access: one Single returns the watch's schedule list, and one Completable sets
 * a nullable list. Compat exposes the limits on schedule count and on title and content byte
 * sizes.
 */
package com.pritezo.wearkit.apis.ability.special

import com.pritezo.wearkit.apis.model.special.WKSchedule
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

/**
 * Schedule
 */
interface WKScheduleAbility {
    val compat: Compat

    interface Compat {
        val scheduleMaxNumber: Int
        val titleMaxBytes: Int
        val contentMaxBytes: Int
    }

    /**
     * Request schedules
     */
    fun requestSchedules(): Single<List<WKSchedule>>

    /**
     * Set schedules.
     */
    fun setSchedules(list: List<WKSchedule>?): Completable
}
