/*
 * Turns daily sleep, HRV and activity records into FitCloud models, asks the FitCloud speech AIGC
 * ability for health guidance, and converts the reply back to the Wear Kit model. Guidance can be
 * built from data the caller supplies, or from today's data queried through the shared data
 * manager for the device named by the address, type and token providers. When any of those is
 * missing, or a query throws, the request is still sent, with no data at all.
 */
package com.pritezo.wearkit.fitcloud.ability.special

import com.pritezo.fitcloud.sdk.apis.ability.spec.FcSpeechAigcAbility
import com.pritezo.fitcloud.sdk.v2.features.builtin.ai.FcAIHealthGuidance
import com.pritezo.fitcloud.sdk.v2.model.data.FcActivityDailyData
import com.pritezo.fitcloud.sdk.v2.model.data.FcHRVDaily
import com.pritezo.fitcloud.sdk.v2.model.data.FcSleepData
import com.pritezo.fitcloud.sdk.v2.model.data.FcSleepItem
import com.pritezo.wearkit.apis.ability.special.WKAIAbility
import com.pritezo.wearkit.apis.ability.special.WKChatGptCallback
import com.pritezo.wearkit.apis.internal.DataShareManager
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.data.WKActivityDaily
import com.pritezo.wearkit.apis.model.data.WKHRVDaily
import com.pritezo.wearkit.apis.model.data.WKSleepAlgorithm
import com.pritezo.wearkit.apis.model.data.WKSleepDaily
import com.pritezo.wearkit.apis.model.data.WKSleepItem
import com.pritezo.wearkit.apis.model.data.WKSyncSource
import com.pritezo.wearkit.apis.model.special.WKAIHealthGuidance
import java.util.Calendar
import timber.log.Timber

/**
 * AI health guidance implementation based on FitCloud Speech AIGC.
 */
internal class AiHealthAbilityImpl(
    private val aigcAbility: FcSpeechAigcAbility,
    private val dataShareManager: Lazy<DataShareManager>,
    private val deviceAddressProvider: () -> String?,
    private val deviceTypeProvider: () -> WKDeviceType?,
    private val deviceTokenProvider: () -> String?,
    private val sleepAlgorithmProvider: () -> WKSleepAlgorithm,
) : WKAIAbility {

    /**
     * Passes setup straight to the AIGC ability; the two lambdas forward its answer text and
     * speech output to the matching methods of the callback.
     */
    override fun initAi(initResult: (Boolean) -> Unit, result: WKChatGptCallback) {
        aigcAbility.initAi(
            initResult,
            { result.answer(it) },
            { result.tts(it) },
        )
    }

    override fun generateAIHealthGuidance(
        sleepDaily: WKSleepDaily?,
        hrvDaily: WKHRVDaily?,
        activityDaily: WKActivityDaily?,
        callback: (WKAIHealthGuidance) -> Unit,
    ) {
        // Each argument is converted only when present, so a null record stays null in the
        // FitCloud request.
        aigcAbility.generateAIHealthGuidance(
            sleepDaily?.let { convertSleepDaily(it) },
            hrvDaily?.let { convertHrvDaily(it) },
            activityDaily?.let { convertActivityDaily(it) },
        ) { callback(it.convert()) }
    }

    /**
     * The queries use blockingGet, so this method blocks the calling thread until all three
     * queries finish.
     */
    override fun generateAIHealthGuidance(callback: (WKAIHealthGuidance) -> Unit) {
        // Query today's daily health data for the current device.

        try {
            val deviceAddress = deviceAddressProvider()
            val deviceType = deviceTypeProvider()
            val deviceToken = deviceTokenProvider()

            // All three values are needed to build the sync source, so if any one is null no query
            // is made.
            if (deviceAddress == null || deviceType == null || deviceToken == null) {
                // AI-only mode: no device data available
                aigcAbility.generateAIHealthGuidance(
                    null,
                    null,
                    null,
                ) { result -> callback(result.convert()) }
                // Without this return, the non-null checks below would not hold.
                return
            }

            val syncSource = SyncSourceImpl(
                deviceType = deviceType,
                deviceAddress = deviceAddress,
                deviceToken = deviceToken
            )
            // The same start and end seconds bound all three queries.
            val (todayStart, todayEnd) = getTodayRange()

            // Query sleep data
            val sleepDailyList = dataShareManager.value
                .getSleepDaily(
                    syncSource,
                    2,
                    todayStart,
                    todayEnd,
                    sleepAlgorithmProvider()
                )
                .blockingGet()

            // An empty result gives null, so the request is sent without sleep data.
            val wkSleepDaily = sleepDailyList.firstOrNull()

            // Query HRV data
            val hrvDailyList =
                dataShareManager.value.getHRVDaily(syncSource, 20, todayStart, todayEnd)
                    .blockingGet()
            // Only the first HRV record is used; an empty list sends no HRV data.
            val hrvDaily = hrvDailyList.firstOrNull()

            // Query activity data
            val activities =
                dataShareManager.value.getActivityTotal(syncSource, todayStart, todayEnd)
                    .blockingGet()
            // The totals are wrapped as a record stamped with today's start, so on this path
            // activity data is always sent, even when sleep and HRV are null.
            val wkActivityDaily = WKActivityDaily(
                todayStart,
                activities.duration,
                activities.distance,
                activities.calories,
                activities.steps,
                activities.sportDuration,
                activities.number,
            )

            aigcAbility.generateAIHealthGuidance(
                wkSleepDaily?.let { convertSleepDaily(it) },
                hrvDaily?.let { convertHrvDaily(it) },
                convertActivityDaily(wkActivityDaily),
            ) { result -> callback(result.convert()) }
        } catch (e: Exception) {
            // Any exception from the providers, the queries or the conversion ends up here.
            Timber.tag("AIHealth").w(e, "Failed to query daily health data")
            // Use empty data on errors
            aigcAbility.generateAIHealthGuidance(
                null,
                null,
                null,
            ) { result -> callback(result.convert()) }
        }
    }

    /**
     * Get the today time range (local timezone) in seconds.
     * @return Pair(startSeconds, endSeconds)
     */
    private fun getTodayRange(): Pair<Long, Long> {
        // Uses the default time zone, so "today" is the local calendar day.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        // Dividing by 1000 drops the milliseconds, which were already set to 0.
        val start = calendar.timeInMillis / 1000

        // Today end time (last second of the day, inclusive)
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        // Adding one day and subtracting one second gives 23:59:59 on that day. On a usual 24-hour
        // day, end equals start + 86399; on a daylight-saving change day the gap differs, because
        // the calendar adds a calendar day, not a fixed length.
        val end = calendar.timeInMillis / 1000 - 1

        return Pair(start, end)
    }

    /**
     * Convert Wear Kit sleep daily data to FitCloud sleep data.
     */
    private fun convertSleepDaily(sleepDaily: WKSleepDaily): FcSleepData {
        // Null items become an empty list instead of failing.
        val items = sleepDaily.items?.map { convertSleepItem(it) } ?: emptyList()
        // The seconds timestamp is scaled to milliseconds. The last argument is true only for the
        // FITCLOUD_NAP algorithm.
        return FcSleepData(
            sleepDaily.timestampSeconds * 1000,
            items,
            sleepDaily.algorithm == WKSleepAlgorithm.FITCLOUD_NAP,
        )
    }

    private fun convertSleepItem(item: WKSleepItem): FcSleepItem {
        // Maps WKSleepItem types to FcSleepItem types; any other type maps to 3.
        val fcType = when (item.type) {
            // Types 1 and 2 swap places, and type 3 becomes 4, so the two type sets do not share
            // numbers.
            1 -> 2
            2 -> 1
            3 -> 4
            else -> 3
        }
        // The start offset is always passed as 0. For example, a duration of 1800 seconds becomes
        // 1,800,000 ms.
        return FcSleepItem(
            fcType,
            0L,
            item.duration * 1000L,  // Convert seconds to milliseconds
        )
    }

    /**
     * Convert Wear Kit HRV daily data to FitCloud HRV data.
     * Maps to FcHRVDaily with avgHRV and baseline.
     * The two other values are passed as 0.
     */
    private fun convertHrvDaily(hrvDaily: WKHRVDaily): FcHRVDaily {
        // The arguments are positional: baselineCenter goes fourth and hrvAvg goes fifth.
        return FcHRVDaily(
            hrvDaily.timestampSeconds * 1000,
            0,
            0,
            hrvDaily.baselineCenter,
            hrvDaily.hrvAvg,
        )
    }

    /**
     * Convert Wear Kit activity daily data to FitCloud activity data.
     */
    private fun convertActivityDaily(activityDaily: WKActivityDaily): FcActivityDailyData {
        // Only steps, sport duration and calories are passed on; distance, duration and number are
        // dropped.
        return FcActivityDailyData(
            activityDaily.steps,
            activityDaily.sportDuration,
            activityDaily.calories
        )
    }

    /**
     * Convert FitCloud AI health guidance to Wear Kit model.
     */
    private fun FcAIHealthGuidance.convert(): WKAIHealthGuidance {
        // Copies the four fields by position, with no change.
        return WKAIHealthGuidance(
            date,
            mainText,
            actionItems,
            disclaimer
        )
    }

    /** [WKSyncSource] for today's data queries. */
    private class SyncSourceImpl(
        override val deviceType: WKDeviceType,
        override val deviceAddress: String,
        override val deviceToken: String,
    ) : WKSyncSource
}
