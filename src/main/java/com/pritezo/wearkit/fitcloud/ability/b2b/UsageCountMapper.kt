/*
 * Converts the nested lists from the connector's usage-count query into HsdUsageInfo lists,
 * copying each usage type and count. Each inner list becomes its own result list, so both levels
 * keep their order and size, and every result list is created with its source's size as capacity.
 */
package com.pritezo.wearkit.fitcloud.ability.b2b

import com.pritezo.fitcloud.sdk.v2.model.special.FcUsageCountInfo
import com.pritezo.wearkit.apis.model.b2b.HsdUsageInfo

/**
 * @see com.pritezo.fitcloud.sdk.v2.features.FcSpecialFeature.getUsageCountInfo
 */
object UsageCountMapper :
    io.reactivex.rxjava3.functions.Function<List<List<FcUsageCountInfo>>, List<List<HsdUsageInfo>>> {
    override fun apply(days: List<List<FcUsageCountInfo>>): List<List<HsdUsageInfo>> {
        return days.toUsageCounts()
    }

    private fun List<List<FcUsageCountInfo>>.toUsageCounts(): List<List<HsdUsageInfo>> {
        val result = ArrayList<List<HsdUsageInfo>>(size)
        for (day in this) {
            val list = ArrayList<HsdUsageInfo>(day.size)
            for (item in day) {
                list.add(HsdUsageInfo(item.usageType, item.count))
            }
            result.add(list)
        }
        return result
    }

}
