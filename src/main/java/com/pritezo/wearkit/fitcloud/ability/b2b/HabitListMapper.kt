/*
 * RxJava function that hands habit lists read from the device to FitcloudHsdAbility.toHsdHabits,
 * which does the id reassignment.
 */
package com.pritezo.wearkit.fitcloud.ability.b2b

import com.pritezo.fitcloud.sdk.v2.model.settings.FcHabit
import com.pritezo.wearkit.apis.model.b2b.HsdHabit

class HabitListMapper(private val ability: FitcloudHsdAbility) :
    io.reactivex.rxjava3.functions.Function<List<FcHabit>, List<HsdHabit>> {
    override fun apply(t: List<FcHabit>): List<HsdHabit> {
        return ability.toHsdHabits(t)
    }

}
