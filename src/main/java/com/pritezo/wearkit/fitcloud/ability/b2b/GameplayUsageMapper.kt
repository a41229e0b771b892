/*
 * Used by requestGameUsageInfo to map nested lists of gameplay entries into HsdUsageInfo lists,
 * keeping both the outer and inner order and sizes and copying each game type and times value.
 */
package com.pritezo.wearkit.fitcloud.ability.b2b

import com.pritezo.fitcloud.sdk.v2.model.special.FcGameplayInfo
import com.pritezo.wearkit.apis.model.b2b.HsdUsageInfo

object GameplayUsageMapper :
    io.reactivex.rxjava3.functions.Function<List<List<FcGameplayInfo>>, List<List<HsdUsageInfo>>> {
    override fun apply(days: List<List<FcGameplayInfo>>): List<List<HsdUsageInfo>> {
        return days.toGameUsageInfo()
    }

    private fun List<List<FcGameplayInfo>>.toGameUsageInfo(): List<List<HsdUsageInfo>> {
        return map { list ->
            list.map {
                HsdUsageInfo(it.gameType, it.times)
            }
        }
    }

}
