/*
 * Aggregates sleep segments into totals in seconds: deep, light, REM and awake time across the
 * nighttime list, and nap time across the daytime list. Every getter calls computeTotals, which
 * runs only once and caches its results. Segments changed after the first read are therefore not
 * reflected.
 */
package com.pritezo.fitcloud.sdk.v2.utils

class SleepSummary(
    val nighttime: List<SleepSegment>?,
    val daytime: List<SleepSegment>?,
) {
    private var computed = false
    private var deepTotal = 0
    private var lightTotal = 0
    private var remTotal = 0
    private var soberTotal = 0
    private var napTotal = 0

    private fun computeTotals() {
        if (computed) return
        computed = true
        // Nighttime
        if (!nighttime.isNullOrEmpty()) {
            var deep = 0
            var light = 0
            var rem = 0
            for (segment in nighttime) {
                deep += segment.deepSeconds
                light += segment.lightSeconds
                rem += segment.remSeconds
            }
            deepTotal = deep
            lightTotal = light
            remTotal = rem
            // Awake time is the whole span from the first night segment's start to the last one's
            // end, minus classified sleep. It therefore includes awake fillers, gaps between
            // segments and any other statuses. For example, a 28,800 s span with 7,200 deep,
            // 14,400 light and 3,600 REM seconds gives 3,600.
            soberTotal = ((nighttime.last().endTime - nighttime.first().startTime) / 1000).toInt() - deep - light - rem
        }
        // Daytime
        if (!daytime.isNullOrEmpty()) {
            var nap = 0
            for (segment in daytime) {
                // A nap counts its full span regardless of the statuses inside it.
                nap += ((segment.endTime - segment.startTime) / 1000).toInt()
            }
            napTotal = nap
        }
    }

    /**
     * computeTotals returns Unit, so let only sequences the call before the cached field is read.
     */
    val deepSeconds get() = computeTotals().let { deepTotal }
    val lightSeconds get() = computeTotals().let { lightTotal }
    val remSeconds get() = computeTotals().let { remTotal }
    val soberSeconds get() = computeTotals().let { soberTotal }
    val napSeconds get() = computeTotals().let { napTotal }
}
