/*
 * Converts the device's task reply, a pair of an integer and a task list, by keeping the first
 * value unchanged and passing the list through FitcloudHsdAbility.toHsdTasks for id reassignment.
 */
package com.pritezo.wearkit.fitcloud.ability.b2b

import com.pritezo.fitcloud.sdk.v2.model.settings.FcTaskInfo
import com.pritezo.wearkit.apis.model.b2b.HsdTask

class TaskPairMapper(private val ability: FitcloudHsdAbility) :
    io.reactivex.rxjava3.functions.Function<Pair<Int, List<FcTaskInfo>>, Pair<Int, List<HsdTask>>> {
    override fun apply(t: Pair<Int, List<FcTaskInfo>>): Pair<Int, List<HsdTask>> {
        return mapTasks(t)
    }

    private fun mapTasks(t: Pair<Int, List<FcTaskInfo>>): Pair<Int, List<HsdTask>> {
        val (totalScore, list) = t
        return totalScore to ability.toHsdTasks(list)
    }

}
