/*
 * Implements WKScheduleAbility with no schedule storage. setSchedules and requestSchedules both
 * fail with WKUnsupportedException when subscribed, and setSchedules fails even for a null or
 * empty list.
 */
package com.pritezo.wearkit.apis.internal

import com.pritezo.wearkit.apis.ability.special.WKScheduleAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.special.WKSchedule
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

class DefaultScheduleAbility : WKScheduleAbility {
    override val compat: WKScheduleAbility.Compat = object : WKScheduleAbility.Compat {
        // Zero capacity agrees with setSchedules rejecting every list, while the byte limits below
        // are still reported.
        override val scheduleMaxNumber: Int = 0
        override val titleMaxBytes: Int = 60
        override val contentMaxBytes: Int = 300
    }

    override fun setSchedules(schedules: List<WKSchedule>?): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun requestSchedules(): Single<List<WKSchedule>> {
        return Single.error(WKUnsupportedException())
    }
}
