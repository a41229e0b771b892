/*
 * Converts raw records from a wearable's SDK sync streams into the app's WK data models and
 * returns them as RxJava Singles. syncItem picks a per-type method from a numeric sync type. Each
 * method takes start and end times in seconds, asks the raw SDK for records from the start time in
 * milliseconds, takes only the first emission, drops records past the end time, and maps the rest.
 * Activity data comes from four streams zipped into ActivityCombiner, and it is saved through the
 * data share manager before it is returned. syncActivityTotal reads the saved day totals back, and
 * it skips a new sync when the last save finished under ten seconds earlier. All the time-rounding
 * helpers write to one shared Calendar field, and each returns its result before another call
 * reuses that field.
 */
package com.pritezo.wearkit.shenju.ability.data

import com.base.sdk.entity.data.WmActivityDurationData
import com.base.sdk.entity.data.WmCaloriesData
import com.base.sdk.entity.data.WmDistanceData
import com.base.sdk.entity.data.WmOxygenData
import com.base.sdk.entity.data.WmRealtimeRateData
import com.base.sdk.entity.data.WmStepData
import com.base.sdk.entity.data.WmSyncData
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.data.ExternalSyncData
import com.pritezo.wearkit.apis.model.data.WKActivityItem
import com.pritezo.wearkit.apis.model.data.WKSleepAlgorithm
import com.pritezo.wearkit.apis.model.data.WKSleepDaily
import com.pritezo.wearkit.apis.model.data.WKSleepItem
import com.pritezo.wearkit.apis.model.data.WKSleepSegment
import com.pritezo.wearkit.apis.model.data.WKSportHeartRateItem
import com.pritezo.wearkit.apis.model.data.WKSportItem
import com.pritezo.wearkit.apis.model.data.WKSportRecord
import com.pritezo.wearkit.apis.model.data.WKSyncData
import com.pritezo.wearkit.apis.model.data.WKSyncSource
import com.pritezo.wearkit.base.model.data.BloodOxygenItem
import com.pritezo.wearkit.base.model.data.HeartRateDuration
import com.pritezo.wearkit.base.model.data.HeartRateItem
import com.pritezo.wearkit.base.model.data.IntMaxMinAvg
import com.pritezo.wearkit.base.model.data.SportType
import com.pritezo.wearkit.shenju.ability.base.SjDeviceAbility
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function4
import timber.log.Timber
import java.util.Calendar

/**
 * Serves as a WKSyncSource for one device, named by its address and token. deviceAbility supplies
 * both the raw SDK sync streams and the lazily held data share manager that saves activity and
 * reads its totals.
 */
internal class SyncDataHelper(override val deviceAddress: String,
                              override val deviceToken: String,
                              private val deviceAbility: SjDeviceAbility) : WKSyncSource {

    override val deviceType: WKDeviceType = WKDeviceType.SHEN_JU

    /**
     * One Calendar in the default zone and locale, reused by every rounding helper and by
     * startOfDay and endOfDay. Each use sets timeInMillis first, so no value carries over between
     * calls.
     */
    private val calendar = Calendar.getInstance()

    /**
     * Rounds a millisecond timestamp up to the next local five-minute boundary. Example: 10:07:30
     * has minute 7, so (7 / 5 + 1) * 5 = 10 and the result is 10:10:00. For 10:56 the new minute
     * is 60, and the default lenient Calendar rolls this over to 11:00.
     */
    private fun ceilToFiveMinutes(timestamp: Long): Long {
        calendar.timeInMillis = timestamp
        val minuteOfHour = calendar.get(Calendar.MINUTE)
        // A time counts as aligned only when the seconds and milliseconds are also zero. So
        // 10:05:00.001 still rounds up to 10:10:00.
        if (minuteOfHour % 5 == 0 && calendar.get(Calendar.SECOND) == 0
            && calendar.get(Calendar.MILLISECOND) == 0
        ) {
            return timestamp
        }
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val newMinute = (minuteOfHour / 5 + 1) * 5
        calendar.set(Calendar.MINUTE, newMinute)
        return calendar.timeInMillis
    }

    /**
     * Rounds down to a local five-minute boundary. The seconds and milliseconds are cleared first,
     * so an aligned minute such as 10:05:42 still drops to 10:05:00, and 10:07:30 becomes
     * 10:05:00.
     */
    private fun floorToFiveMinutes(timestamp: Long): Long {
        calendar.timeInMillis = timestamp
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val minuteOfHour = calendar.get(Calendar.MINUTE)
        if (minuteOfHour % 5 != 0) {
            val newMinute = (minuteOfHour / 5) * 5
            calendar.set(Calendar.MINUTE, newMinute)
        }
        return calendar.timeInMillis
    }

    /**
     * Drops the minutes, seconds and milliseconds, so 10:47:12 becomes 10:00:00 local time.
     * syncActivity uses it to start the request on an hour boundary.
     */
    private fun floorToHour(timestamp: Long): Long {
        calendar.timeInMillis = timestamp
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    companion object {

        const val TAG = "SJ#SyncDataHelper"

        // Returned by syncItem for unsupported types; mapped to null data
        private val noDataMarker = Any()

        /**
         * Epoch milliseconds of the last completed activity save. It lives in the companion, so
         * every SyncDataHelper instance shares it. It starts at 0, so the first syncActivityTotal
         * call always finds an interval above 10000 and runs a full sync.
         */
        private var lastSyncTime: Long = 0

        /**
         * Maps device sport ids to SportType values by table lookup. Any id not listed, such as 8,
         * 14 or 16, falls back to 16.
         */
        @SportType
        fun toSportType(sportId: Int): Int {
            return when (sportId) {
                1 -> 1
                2 -> 3
                3 -> 102
                4 -> 4
                5 -> 38
                6 -> 0
                7 -> 24
                9 -> 5
                10 -> 8
                11 -> 11
                12 -> 7
                13 -> 33
                15 -> 113
                17 -> 99
                18 -> 89
                19 -> 61
                20 -> 92
                21 -> 117
                22 -> 118
                23 -> 60
                24 -> 47
                25 -> 22
                26 -> 129
                27 -> 123
                28 -> 43
                29 -> 74
                30 -> 154
                31 -> 122
                32 -> 79
                33 -> 81
                34 -> 9
                35 -> 10
                36 -> 57
                37 -> 55
                38 -> 149
                39 -> 20
                40 -> 18
                41 -> 53
                42 -> 54
                43 -> 37
                44 -> 124
                45 -> 31
                46 -> 75
                47 -> 51
                48 -> 156
                49 -> 157
                50 -> 49
                51 -> 119
                52 -> 26
                53 -> 120
                55 -> 73
                56 -> 71
                57 -> 97
                58 -> 78
                59 -> 80
                60 -> 151
                61 -> 72
                62 -> 83
                63 -> 50
                64 -> 36
                65 -> 91
                66 -> 2
                68 -> 125
                75 -> 103
                77 -> 105
                78 -> 104
                79 -> 109
                80 -> 32
                81 -> 139
                82 -> 140
                83 -> 67
                84 -> 42
                85 -> 63
                86 -> 46
                87 -> 126
                88 -> 25
                89 -> 131
                90 -> 132
                91 -> 133
                92 -> 134
                93 -> 30
                94 -> 45
                95 -> 136
                96 -> 137
                97 -> 95
                98 -> 138
                99 -> 112
                100 -> 121
                101 -> 48
                102 -> 66
                103 -> 19
                104 -> 34
                105 -> 17
                106 -> 127
                107 -> 93
                108 -> 128
                109 -> 85
                110 -> 144
                111 -> 94
                112 -> 145
                113 -> 146
                114 -> 90
                115 -> 142
                116 -> 27
                117 -> 141
                118 -> 58
                119 -> 82
                120 -> 153
                121 -> 13
                122 -> 12
                123 -> 143
                125 -> 152
                126 -> 39
                127 -> 148
                128 -> 147
                129 -> 59
                131 -> 130
                133 -> 150
                134 -> 28
                135 -> 23
                205 -> 155
                400 -> 115
                401 -> 96
                402 -> 135
                403 -> 87
                404 -> 88
                405 -> 110
                406 -> 29
                407 -> 106
                408 -> 107
                409 -> 108
                410 -> 69
                411 -> 62
                412 -> 77
                413 -> 40
                414 -> 52
                415 -> 68
                416 -> 86
                417 -> 70
                418 -> 64
                419 -> 65
                420 -> 111
                421 -> 76
                422 -> 100
                423 -> 84
                424 -> 114
                425 -> 98
                426 -> 56
                else -> 16
            }
        }

        // Device sleep status to WKSleepItem status; unmapped values give 0
        private fun toSleepStatus(status: Int): Int {
            return when (status) {
                1 -> 2
                2 -> 1
                4 -> 3
                else -> 0
            }
        }

        /**
         * Sets the given calendar to local midnight of the timestamp's day and returns that time
         * in milliseconds. The calendar is changed as a side effect.
         */
        private fun startOfDay(calendar: Calendar, timestamp: Long): Long {
            calendar.timeInMillis = timestamp
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            return calendar.timeInMillis
        }

        /**
         * Returns the last millisecond of the timestamp's local day, 23:59:59.999, which gives an
         * inclusive upper bound for the day range.
         */
        private fun endOfDay(calendar: Calendar, timestamp: Long): Long {
            calendar.timeInMillis = timestamp
            calendar.set(Calendar.HOUR_OF_DAY, 23)
            calendar.set(Calendar.MINUTE, 59)
            calendar.set(Calendar.SECOND, 59)
            calendar.set(Calendar.MILLISECOND, 999)
            return calendar.timeInMillis
        }
    }

    /**
     * Works on today's local bounds in seconds. If the last activity save was 0 to 10000 ms ago,
     * it reads the totals straight away. Otherwise it syncs today's activity, drops that list, and
     * then reads the totals. Example: lastSyncTime = current - 4000 gives interval 4000, so no
     * sync runs. A negative interval, from a clock set back, falls outside the range and forces a
     * sync.
     */
    fun syncActivityTotal(): Single<WKActivityItem> {
        val current = System.currentTimeMillis()
        val startTime = startOfDay(calendar, current) / 1000
        val endTime = endOfDay(calendar, current) / 1000
        Timber.tag(TAG).i("current:$current")
        Timber.tag(TAG).i("previous:$lastSyncTime")
        val interval = current - lastSyncTime
        return if (interval in 0..10000) {
            deviceAbility.dataShareManager.value.getActivityTotal(this, startTime, endTime)
        } else {
            syncActivity(startTime, endTime).ignoreElement()
                .andThen(deviceAbility.dataShareManager.value.getActivityTotal(this, startTime, endTime))
        }
    }

    /**
     * Converts startTime from seconds to milliseconds and floors it to five minutes before the
     * request. firstOrError uses the first emission only, and it fails the Single if the stream
     * completes without one.
     */
    private fun syncHeartRate(startTime: Long, endTime: Long): Single<List<HeartRateItem>> {
        return deviceAbility.rawSDK.wmSync.syncRealtimeRateData.syncData(floorToFiveMinutes(startTime * 1000))
            .firstOrError()
            .map { toHeartRateItems(it.value, endTime) }
    }

    /**
     * Skips non-positive rates and moves each reading to the end of its five-minute slot. The loop
     * stops at the first slot past endTimestamp and does not look at later entries. Only the
     * newest added item is compared for duplicates: readings at 10:01 (70) and 10:04 (75) both
     * become 10:05, so 70 is kept and 75 is dropped.
     */
    private fun toHeartRateItems(list: List<WmRealtimeRateData>, endTimestamp: Long): List<HeartRateItem> {
        Timber.tag(TAG).i("hr list:${list.size}")
        val items = ArrayList<HeartRateItem>()
        for (data in list) {
            Timber.tag(TAG).i("item [${data.timestamp} , ${data.rate}]")
            if (data.rate > 0) {
                val timeSeconds = ceilToFiveMinutes(data.timestamp) / 1000
                if (timeSeconds > endTimestamp) break
                if (items.lastOrNull()?.timestampSeconds != timeSeconds) {
                    items.add(HeartRateItem(timeSeconds, data.rate))
                }
            }
        }
        Timber.tag(TAG).i("hr result:${items.size}")
        return items
    }

    /**
     * Same request pattern as syncHeartRate, applied to the oxygen stream.
     */
    private fun syncBloodOxygen(startTime: Long, endTime: Long): Single<List<BloodOxygenItem>> {
        return deviceAbility.rawSDK.wmSync.syncOxygenData.syncData(floorToFiveMinutes(startTime * 1000))
            .firstOrError()
            .map { toOxygenItems(it.value, endTime) }
    }

    /**
     * Follows the same rules as toHeartRateItems. Non-positive oxygen values are skipped, readings
     * are ceiled to five-minute slots, the loop stops at the first slot past endTimestamp, and
     * only the first reading is kept when consecutive readings share a slot.
     */
    private fun toOxygenItems(list: List<WmOxygenData>, endTimestamp: Long): List<BloodOxygenItem> {
        Timber.tag(TAG).i("oxygen list:${list.size}")
        val items = ArrayList<BloodOxygenItem>()
        for (data in list) {
            Timber.tag(TAG).i("item [${data.timestamp} , ${data.oxygen}]")
            if (data.oxygen > 0) {
                val timeSeconds = ceilToFiveMinutes(data.timestamp) / 1000
                if (timeSeconds > endTimestamp) break
                if (items.lastOrNull()?.timestampSeconds != timeSeconds) {
                    items.add(BloodOxygenItem(timeSeconds, data.oxygen))
                }
            }
        }
        Timber.tag(TAG).i("oxygen result:${items.size}")
        return items
    }


    /**
     * The start time is not rounded here. Each raw record becomes at most one WKSleepDaily, so two
     * records on the same day produce two items.
     */
    private fun syncSleep(startTime: Long, endTime: Long): Single<List<WKSleepDaily>> {
        return deviceAbility.rawSDK.wmSync.syncSleepData.syncData(startTime * 1000)
            .firstOrError()
            .map { syncData ->
                val items = ArrayList<WKSleepDaily>(syncData.value.size)
                // Records whose dateStamp is past endTime are skipped. return@forEach moves on to
                // the next record and does not stop the loop. Records with zero total, bed and
                // get-up minutes are also dropped.
                syncData.value.forEach { sleep ->
                    if (sleep.wmSleepSummary.dateStamp / 1000 > endTime) return@forEach
                    if (sleep.wmSleepSummary.totalSleepMinutes != 0
                        || sleep.wmSleepSummary.bedTime != 0
                        || sleep.wmSleepSummary.getUpTime != 0
                    ) {
                        // bedTime and getUpTime are minute offsets from dateStamp. Example: a
                        // dateStamp at midnight with bedTime 1380 gives dateStamp + 82800 s, which
                        // is 23:00. dayStamp comes from the get-up time, so the night is filed
                        // under the day of waking.
                        val bedTs = sleep.wmSleepSummary.dateStamp / 1000 + sleep.wmSleepSummary.bedTime * 60
                        val upTs = sleep.wmSleepSummary.dateStamp / 1000 + sleep.wmSleepSummary.getUpTime * 60
                        val dayStamp = startOfDay(calendar, upTs * 1000) / 1000 //创建默认，一天时间

                        // Sums only the leading run of status-3 segments. The details timeline
                        // then starts that many seconds before bedTs, so the first segment after
                        // that run lines up with bedTs. Example: leading segments of 10 and 5
                        // minutes give 900, so the first item starts at bedTs - 900.
                        var timeSum: Int = 0
                        for (datum in sleep.wmSleepData) {
                            if (datum.status != 3) break
                            timeSum += datum.duration * 60 // minutes to seconds
                        }
                        var time = bedTs - timeSum //计算偏移量 实际开始睡眠时间-偏移量就是时间戳

                        val details: MutableList<WKSleepItem> = ArrayList(sleep.wmSleepData.size)
                        var awakeCount = 0
                        var remCount = 0
                        // Each segment starts where the previous one ended. Status 3 and status 4
                        // segments are counted across the whole list, leading ones included.
                        sleep.wmSleepData.forEach { datum ->
                            details.add(
                                WKSleepItem(
                                    time,
                                    toSleepStatus(datum.status), datum.duration * 60, dayStamp
                                )
                            )
                            time += datum.duration * 60
                            if (datum.status == 3) awakeCount++
                            if (datum.status == 4) remCount++
                        }
                        var summary: WKSleepSegment
                        // Only sleepType 1 gives a full segment with stage durations, counts and
                        // details. Any other type becomes a nap built from just the start and the
                        // total duration.
                        summary = if (sleep.wmSleepSummary.sleepType == 1) {
                            WKSleepSegment(
                                bedTs,
                                sleep.wmSleepSummary.totalSleepMinutes * 60,
                                false,
                                sleep.wmSleepSummary.deepSleepMinutes * 60,
                                sleep.wmSleepSummary.lightSleepMinutes * 60,
                                sleep.wmSleepSummary.awakeSleepMinutes * 60,
                                sleep.wmSleepSummary.remSleepMinutes * 60,
                                awakeCount,
                                remCount,
                                details
                            )
                        } else {
                            WKSleepSegment(bedTs, sleep.wmSleepSummary.totalSleepMinutes * 60, true)
                        }
                        // The one segment goes into the main list or the nap list, never both. The
                        // nap duration field gets the total only for naps and 0 otherwise.
                        val allSegments = listOf(summary)
                        val mainSegment = if (summary.isNap) null else allSegments
                        //午睡
                        val napSegment = if (summary.isNap) allSegments else null
                        val item = WKSleepDaily(//每天的睡眠
                            dayStamp,
                            WKSleepAlgorithm.SHENJU_DEFAULT,
                            details,
                            summary.duration,
                            summary.deep,
                            summary.light,
                            summary.awake,
                            summary.rem,
                            if (summary.isNap) summary.duration else 0,
                            summary.awakeCount,
                            summary.remCount,
                            allSegments,
                            mainSegment,
                            napSegment,
                            summary
                        )
                        items.add(item)

                    }
                }
                items
            }
    }

    /**
     * The request starts at the hour containing startTime. Single.zip subscribes to all four
     * streams and fails if any of them fails. The combined list is saved with type 1 before it is
     * emitted, so any save error reaches the caller.
     */
    private fun syncActivity(startTime: Long, endTime: Long): Single<List<WKActivityItem>> {
        val startTimeMillis = floorToHour(startTime * 1000)
        val wmSync = deviceAbility.rawSDK.wmSync
        return Single.zip(
            wmSync.syncStepData.syncData(startTimeMillis).firstOrError(),
            wmSync.syncDistanceData.syncData(startTimeMillis).firstOrError(),
            wmSync.syncCaloriesData.syncData(startTimeMillis).firstOrError(),
            wmSync.syncActivityDurationData.syncData(startTimeMillis).firstOrError(),
            ActivityCombiner(endTime)
        ).flatMap { items ->
            deviceAbility.dataShareManager.value.saveActivity(this, 1, items)
                .doOnComplete {
                    // Runs only after the save completes. It is capped at the current time: with
                    // an endTime of 23:59:59 today and a current time of 14:00, lastSyncTime
                    // becomes 14:00, which the ten-second check in syncActivityTotal compares
                    // against.
                    lastSyncTime = (endTime * 1000).coerceAtMost(System.currentTimeMillis())
                }
                .andThen(Single.just(items))
        }
    }

    /**
     * Pairs the four lists by position only. Only the step entry's timestamp is used, and the
     * timestamps of the distance, calorie and duration entries are never compared.
     */
    private class ActivityCombiner(private val endTimestamp: Long) :
        Function4<WmSyncData<WmStepData>, WmSyncData<WmDistanceData>, WmSyncData<WmCaloriesData>, WmSyncData<WmActivityDurationData>, ArrayList<WKActivityItem>> {
        override fun apply(
            stepData: WmSyncData<WmStepData>,
            distanceData: WmSyncData<WmDistanceData>,
            caloriesData: WmSyncData<WmCaloriesData>,
            durationData: WmSyncData<WmActivityDurationData>
        ): ArrayList<WKActivityItem> {
            val steps = stepData.value
            val distances = distanceData.value
            val calories = caloriesData.value
            val durations = durationData.value
            Timber.tag(TAG).i("steps size:${steps.size}")
            Timber.tag(TAG).i("distance size:${distances.size}")
            Timber.tag(TAG).i("calories size:${calories.size}")
            Timber.tag(TAG).i("duration size:${durations.size}")
            // The output is cut to the shortest list. Sizes of 24, 24, 23 and 24 give 23 items.
            var size = steps.size
            size = size.coerceAtMost(distances.size)
            size = size.coerceAtMost(calories.size)
            size = size.coerceAtMost(durations.size)
            val items = ArrayList<WKActivityItem>()
            for (i in 0 until size) {
                val step = steps[i]
                val distance = distances[i]
                val calorie = calories[i]
                val duration = durations[i]

                // Stops at the first step timestamp past endTimestamp, so no later entries are
                // added.
                val timestampSeconds = step.timestamp / 1000
                if (timestampSeconds > endTimestamp) break
                items.add(
                    WKActivityItem(
                        timestampSeconds,
                        step.step,
                        distance.distance,
                        calorie.calorie / 1000.0,
                        0,
                        0,
                        duration.duration * 60
                    )
                )
            }
            return items
        }
    }

    /**
     * Public, and also reached through syncItem type 8. Records past endTime are skipped one by
     * one. The number of ten-second details is the shortest of the four series, and any null
     * series counts as 0, which leaves that record without detail items.
     */
    fun syncSportRecords(startTime: Long, endTime: Long): Single<List<WKSportRecord>> {
        return deviceAbility.rawSDK.wmSync.syncSportSummaryData.syncData(startTime * 1000)
            .firstOrError()
            .map { syncData ->
                val items = ArrayList<WKSportRecord>(syncData.value.size)
                syncData.value.forEach { sport ->
                    if (sport.timestamp / 1000 > endTime) return@forEach
                    val minSize = (sport.tenSecondsCaloriesData?.size ?: 0)
                        .coerceAtMost(sport.tenSecondsDistanceData?.size ?: 0)
                        .coerceAtMost(sport.tenSecondsHeartRate?.size ?: 0)
                        .coerceAtMost(sport.tenSecondsStepFrequencyData?.size ?: 0)
                    val details: MutableList<WKSportItem> = ArrayList(minSize)
                    val detailsHr: MutableList<WKSportHeartRateItem> = ArrayList(minSize)
                    for (j in 0 until minSize) {
                        val calories = sport.tenSecondsCaloriesData?.getOrNull(j)?.calorie ?: 0
                        val distance = sport.tenSecondsDistanceData?.getOrNull(j)?.distance ?: 0.0
                        val heartRate = sport.tenSecondsHeartRate?.getOrNull(j)?.rate ?: 0
                        val step = sport.tenSecondsStepFrequencyData?.getOrNull(j)?.frequency ?: 0
                        // Detail j is stamped (j + 1) * 10 seconds after the record start with a
                        // length of 10. The first sample gets start + 10 and the second gets start
                        // + 20.
                        val timeStamp: Long = sport.timestamp / 1000 + (j + 1) * 10
                        details.add(WKSportItem(timeStamp, 10, distance, calories / 1000.0, step))
                        detailsHr.add(WKSportHeartRateItem(timeStamp, 10, heartRate))
                    }

                    // The pace triple is built once and used twice: as the pace field and as the
                    // input to pace2Speed for the speed field.
                    val pace = IntMaxMinAvg(
                        sport.slowestPace,
                        sport.fastPace,
                        sport.averagePace
                    )
                    items.add(
                        WKSportRecord(
                            sport.timestamp / 1000, //开始时间
                            toSportType(sport.sportId), //运动类型
                            sport.endTime / 1000, //结束时间
                            sport.duration.toInt(), //时长
                            sport.distance, //距离
                            sport.calories / 1000.0, //卡路里消耗
                            sport.step, //运动步数
                            HeartRateDuration(
                                sport.rateWarmUp,
                                sport.rateFatBurning,
                                sport.rateAerobic,
                                sport.rateUnAerobic,
                                sport.rateLimitTime
                            ),
                            IntMaxMinAvg(sport.maxRate, sport.minRate, sport.averageRate),
                            IntMaxMinAvg(sport.maxStepSpeed, sport.minStepSpeed, sport.averageStepSpeed),
                            pace,
                            IntMaxMinAvg.pace2Speed(pace),
                            details,
                            detailsHr
                        )
                    )
                }
                items
            }
    }

    /**
     * Dispatches on syncType. Type 99 ignores startTime and endTime and uses the current day. Any
     * type not listed yields noDataMarker, and the identity check turns only that object into null
     * data. Errors from the chosen Single pass through unchanged.
     */
    fun syncItem(syncType: Int, startTime: Long, endTime: Long): Single<WKSyncData> {
        val single: Single<out Any> = when (syncType) {
            1 -> syncActivity(startTime, endTime)
            2 -> syncSleep(startTime, endTime)
            3 -> syncHeartRate(startTime, endTime)
            5 -> syncBloodOxygen(startTime, endTime)
            8 -> syncSportRecords(startTime, endTime)
            99 -> syncActivityTotal()
            else -> Single.just(noDataMarker)
        }
        return single.map { t ->
            ExternalSyncData(deviceType, deviceAddress, deviceToken, syncType, if (t === noDataMarker) null else t)
        }
    }

}
