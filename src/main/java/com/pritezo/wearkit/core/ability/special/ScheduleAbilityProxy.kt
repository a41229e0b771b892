/*
 * Reads and replaces the schedule list by delegating to the scheduleAbility of the kit in
 * proxySubject, resolved when each method runs.
 */
package com.pritezo.wearkit.core.ability.special

import com.pritezo.wearkit.apis.ability.special.WKScheduleAbility
import com.pritezo.wearkit.apis.model.special.WKSchedule
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

internal class ScheduleAbilityProxy(private val kitManager: ProxyWearKit) : WKScheduleAbility {

    override val compat: WKScheduleAbility.Compat
        get() = kitManager.proxySubject.value!!.scheduleAbility.compat

    override fun requestSchedules(): Single<List<WKSchedule>> {
        return kitManager.proxySubject.value!!.scheduleAbility.requestSchedules()
    }

    /**
     * The signature allows a null list, which is forwarded unchanged; what it means is left to the
     * current kit.
     */
    override fun setSchedules(schedules: List<WKSchedule>?): Completable {
        return kitManager.proxySubject.value!!.scheduleAbility.setSchedules(schedules)
    }
}
