/*
 * Implements the HsdAbility contract on top of an FcConnector. Each request and set method is
 * wrapped in defer, so the capability check through compat runs when the caller subscribes, and an
 * unsupported device gets WKUnsupportedException instead of a device call. Read results pass
 * through the mapper objects in this package; habits and tasks go through HabitListMapper and
 * TaskPairMapper, which call back into toHsdHabits and toHsdTasks here. Writes convert the other
 * way with fromHsdHabits and fromHsdTasks, which cap list sizes to the device limit, reassign
 * out-of-range ids from a pool of free ids and cut text to a byte length. Parental control is
 * reported unsupported in both directions.
 */
package com.pritezo.wearkit.fitcloud.ability.b2b

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.FcHabit
import com.pritezo.fitcloud.sdk.v2.model.settings.FcTaskInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.game.FcGameRankingTrend
import com.pritezo.fitcloud.sdk.v2.model.special.FcClassRoomModeInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcParentModeInfo
import com.pritezo.wearkit.apis.ability.b2b.HsdAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.b2b.HsdClassRoomMode
import com.pritezo.wearkit.apis.model.b2b.HsdGameRankingTrend
import com.pritezo.wearkit.apis.model.b2b.HsdGameRecord
import com.pritezo.wearkit.apis.model.b2b.HsdHabit
import com.pritezo.wearkit.apis.model.b2b.HsdParentalControl
import com.pritezo.wearkit.apis.model.b2b.HsdParentalMode
import com.pritezo.wearkit.apis.model.b2b.HsdTask
import com.pritezo.wearkit.apis.model.b2b.HsdUsageInfo
import com.pritezo.wearkit.base.utils.substringMaxBytes

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

import java.util.Calendar

class FitcloudHsdAbility(rawConnector: FcConnector) : HsdAbility {

    private val connector = rawConnector

    /**
     * Every property here is a getter, so each read asks the connector or DeviceFeatureSupport
     * again rather than reusing a value captured at construction.
     */
    private val compatImpl: HsdAbility.Compat = object : HsdAbility.Compat {
        // Habits use a fixed limit of 10 when the HABIT feature is present and 0 otherwise;
        // requestHabits and setHabits reject the call when this is 0.
        override val habitMaxNumber: Int get() {
            return if (DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.HABIT)) {
                10
            } else {
                0
            }
        }

        override val taskMaxNumber: Int get() {
            // Any value of 0 or less makes exchangeTaskReward, requestTasks and setTasks fail with
            // WKUnsupportedException.
            return connector.specialFeature().getTaskMaxNum()
        }

        override val isSupportClassRoomMode: Boolean get() {
            return DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.SUPPORT_CLASSROOM_MODE)
        }

        override val isSupportClassRoomModeRepeat: Boolean get() {
            return DeviceFeatureSupport.isFeatureSupported(
                connector,
                579
            )
        }

        override val isSupportGame: Boolean get() {
            return DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.GAME)
        }

        override val isSupportIce: Boolean get() {
            return DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.CUSTOM_LABEL)
        }

        override val isSupportParentalMode: Boolean get() {
            return DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.PARENT_MODE)
        }

        // This one flag gates requestAppUsageInfo, requestGameUsageInfo and resetUsageInfo.
        override val isSupportUsageInfo: Boolean get() {
            return DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.USAGE_COUNT)
        }

        // No parental-control periods and no support are reported; requestParentalControl and
        // setParentalControl match this by failing without consulting these values.
        override val parentalControlMaxPeriodNumber: Int get() {
            return 0
        }

        override val isSupportParentalControl: Boolean get() {
            return false
        }

    }

    /**
     * Called by HabitListMapper for habits read from the device; null or empty input gives an
     * empty list. Ids in 1 until size are kept, and any other id, including 0, negatives and ids
     * at or past the list size, is replaced by the lowest id from 0 until size that no kept id
     * uses. Example: ids [0, 5, 1] leave the free pool {0, 2}, so the results carry 0, 2, 1.
     */
    internal fun toHsdHabits(habits: List<FcHabit>?): List<HsdHabit> {
        if (habits.isNullOrEmpty()) {
            return emptyList()
        }
        val maxCount = habits.size

        //left ids
        val leftIds = LinkedHashSet<Int>()
        // The pool is filled in ascending order, so first() below always yields the smallest id
        // still free.
        repeat(maxCount) {
            leftIds.add(it)
        }
        //remove exists ids
        repeat(maxCount) {
            val item = habits[it]
            // Only positive ids are struck from the pool, so 0 stays available even when an item
            // already carries it.
            if (item.id >= 1) {
                leftIds.remove(item.id)
            }
        }
        val calendar = Calendar.getInstance()
        val list = ArrayList<HsdHabit>(maxCount)
        repeat(maxCount) {
            val item = habits[it]
            val hsdItem = if (item.id in 1 until maxCount) {
                HsdHabit(habits[it].id)
            } else {
                // Taking an id removes it from the pool, so no two reassigned items get the same
                // id.
                val newId = leftIds.first()
                leftIds.remove(newId)
                HsdHabit(newId)
            }
            with(hsdItem) {
                type = item.type
                label = item.name
                // Only the hour and minute of the device start time survive, as minutes since
                // midnight in the default time zone, e.g. 07:30 becomes 450.
                calendar.time = item.startTime
                time = calendar[Calendar.HOUR_OF_DAY] * 60 + calendar[Calendar.MINUTE]
                duration = item.duration
                repeat = item.repeat
                state = item.state
                reachGoalDays = item.reachGoalDays
                maxReachGoalDays = item.maxReachGoalDays
                taskDays = item.taskDays
                associatedFunction = item.associatedFunction
                remindDuration = item.remindDuration
                remindAdvance = item.remindAdvance
                latestAchieveGoalMonth = item.latestAchieveGoalMonth
                latestAchieveGoalDay = item.latestAchieveGoalDay
                achieveGoalRepeat = item.achieveGoalRepeat

            }
            list.add(hsdItem)
        }
        return list

    }

    /**
     * Called by TaskPairMapper for tasks read from the device, with the same id rule as
     * toHsdHabits: ids in 1 until size are kept and the rest take the lowest free id from 0 until
     * size. Null or empty input gives an empty list.
     */
    internal fun toHsdTasks(tasks: List<FcTaskInfo>?): List<HsdTask> {
        if (tasks.isNullOrEmpty()) {
            return emptyList()
        }
        val maxCount = tasks.size

        //left ids
        val leftIds = LinkedHashSet<Int>()
        repeat(maxCount) { i ->
            leftIds.add(i)
        }
        //remove exists ids
        repeat(maxCount) {
            val item = tasks[it]
            if (item.id >= 1) {
                leftIds.remove(item.id)
            }
        }

        val list = ArrayList<HsdTask>(maxCount)
        repeat(maxCount) {
            val item = tasks[it]
            val hsdItem = if (item.id in 1 until maxCount) {
                HsdTask(tasks[it].id)
            } else {
                val newId = leftIds.first()
                leftIds.remove(newId)
                HsdTask(newId)
            }
            with(hsdItem) {
                // Hour and minute are folded into minutes since midnight, e.g. hour 8 and minute
                // 15 become 495.
                time = item.hour * 60 + item.minute
                label = item.label
                isEnabled = item.isEnabled
                repeat = item.repeat
                type = item.type
                state = item.state
                coins = item.reward
                description = item.description
                isTimeEnabled = item.isTimeEnabled
            }
            list.add(hsdItem)
        }
        return list
    }

    /**
     * Change from universal to SDK specific
     */
    private fun fromHsdHabits(habits: List<HsdHabit>?): List<FcHabit>? {
        // Null or empty input becomes null, which setHabits hands to the connector as is.
        if (habits.isNullOrEmpty()) {
            return null
        }
        val maxCount = compat.habitMaxNumber
        val habitsSize = habits.size
        // Items past habitMaxNumber are dropped; with the limit of 10, a 12-item list sends only
        // its first 10 habits.
        val saveSize = habitsSize.coerceAtMost(maxCount)

        //Id rules
        //1.ID must be between 0 to maxCount -1

        //left ids
        val leftIds = LinkedHashSet<Int>()
        // Unlike the read path, the pool spans the device range 0 until maxCount and id 0 counts
        // as valid.
        repeat(maxCount) {
            leftIds.add(it)
        }
        //remove exists ids
        repeat(saveSize) {
            val item = habits[it]
            if (item.id in 0 until maxCount) {//Meets the id rules
                leftIds.remove(item.id)
            }
        }

        val list = ArrayList<FcHabit>(saveSize)
        // Seconds and milliseconds are zeroed once so every start time built below falls on a
        // whole minute.
        val calendar = Calendar.getInstance().apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // tempDate fixes the current moment; each item restarts the shared calendar from it
        // because an earlier item may have moved the calendar forward a day.
        val tempDate = calendar.time
        val minute =
            calendar[Calendar.HOUR_OF_DAY] * 60 + calendar[Calendar.MINUTE]

        repeat(saveSize) {
            val item = habits[it]
            val fcItem = if (item.id in 0 until maxCount) {
                FcHabit(habits[it].id)
            } else {
                val newId = leftIds.first()
                leftIds.remove(newId)
                // This mutates the caller's HsdHabit inside the deferred block, so after
                // subscription the input list shows the ids that were sent.
                item.__setId(newId)//correct its element to newId
                FcHabit(newId)
            }
            with(fcItem) {
                type = item.type
                name = if (item.label != null) item.label!!.substringMaxBytes(32) else null
                calendar.time = tempDate
                // A one-time habit (repeat 0) whose time is at or before now is dated tomorrow; at
                // 14:00 (840) a one-time habit at 540 is moved to the next day, while a repeating
                // one keeps today's date.
                if (item.repeat == 0 && item.time <= minute) {
                    calendar[Calendar.DATE] += 1
                }
                // Minutes since midnight are split back into a clock time, e.g. 540 becomes 9:00.
                calendar[Calendar.HOUR_OF_DAY] = item.time / 60
                calendar[Calendar.MINUTE] = item.time % 60
                startTime = calendar.time
                duration = item.duration
                repeat = item.repeat
                state = item.state
                reachGoalDays = item.reachGoalDays
                maxReachGoalDays = item.maxReachGoalDays
                taskDays = item.taskDays
                associatedFunction = item.associatedFunction
                remindDuration = item.remindDuration
                remindAdvance = item.remindAdvance
                latestAchieveGoalMonth = item.latestAchieveGoalMonth
                latestAchieveGoalDay = item.latestAchieveGoalDay
                achieveGoalRepeat = item.achieveGoalRepeat
            }
            list.add(fcItem)
        }
        return list
    }

    /**
     * Change from universal to SDK specific
     */
    private fun fromHsdTasks(tasks: List<HsdTask>?): List<FcTaskInfo>? {
        // Null or empty input becomes null, which setTasks replaces with an empty list.
        if (tasks.isNullOrEmpty()) {
            return null
        }
        val maxCount = compat.taskMaxNumber
        val tasksSize = tasks.size
        // Items past taskMaxNumber are dropped before any id work.
        val saveSize = tasksSize.coerceAtMost(maxCount)

        //left ids
        val leftIds = LinkedHashSet<Int>()
        // Here the pool covers 0 until saveSize, the number of tasks being sent, not the device
        // maximum.
        repeat(saveSize) { i ->
            leftIds.add(i)
        }
        //remove exists ids
        repeat(saveSize) {
            val item = tasks[it]
            if (item.id >= 0) {//Non-negative
                leftIds.remove(item.id)
            }
        }

        val list = ArrayList<FcTaskInfo>(saveSize)
        repeat(saveSize) {
            val item = tasks[it]
            // An id is kept only when it is below saveSize; with 3 tasks and ids [0, 7, 2] the
            // pool after removal is {1}, so the results carry 0, 1, 2.
            val fcItem = if (item.id in 0 until saveSize) {
                FcTaskInfo(tasks[it].id)
            } else {
                val newId = leftIds.first()
                leftIds.remove(newId)
                // As with habits, the caller's HsdTask is updated in place with the id actually
                // sent.
                item.__setId(newId)//correct its element to newId
                FcTaskInfo(newId)
            }
            with(fcItem) {
                // Minutes since midnight are split into hour and minute, e.g. 495 gives hour 8 and
                // minute 15.
                hour = item.time / 60
                minute = item.time % 60
                label = if (item.label != null) item.label!!.substringMaxBytes(32) else null
                isEnabled = item.isEnabled
                repeat = item.repeat
                type = item.type
                state = item.state
                reward = item.coins
                // Descriptions get a larger 100-byte limit than the 32-byte label.
                description =
                    if (item.description != null) item.description!!.substringMaxBytes(100) else null
                isTimeEnabled = item.isTimeEnabled
                // adjust() runs after every field is set, so it sees the final values.
                adjust()
            }
            list.add(fcItem)
        }
        return list
    }

    /**
     * Returns the same instance on every read; each capability check in the methods below goes
     * through it.
     */
    override val compat: HsdAbility.Compat get() {
        return compatImpl
    }

    /**
     * Because of defer, the task limit is re-read from the connector on each subscription rather
     * than once when the Single is built.
     */
    override fun exchangeTaskReward(): Single<Boolean> {
        return Single.defer {
            if (compat.taskMaxNumber > 0) {
                connector.specialFeature().requestTaskRewardExchange()
            } else {
                Single.error(WKUnsupportedException())
            }
        }
    }

    override fun requestAppUsageInfo(): Single<List<List<HsdUsageInfo>>> {
        return Single.defer {
            if (compat.isSupportUsageInfo) {
                // UsageCountMapper converts the nested SDK lists into HsdUsageInfo lists without
                // changing their shape.
                connector.specialFeature().getUsageCountInfo().map(UsageCountMapper)
            } else {
                Single.error(WKUnsupportedException())
            }
        }
    }

    override fun requestClassRoomMode(): Single<HsdClassRoomMode> {
        return Single.defer {
            if (compat.isSupportClassRoomMode) {
                connector.specialFeature().getClassRoomModeInfo().map(ClassRoomModeMapper)
            } else {
                Single.error(WKUnsupportedException())
            }
        }
    }

    override fun requestGameHighestRecords(days: Int): Single<List<HsdGameRecord>> {
        return Single.defer {
            if (compat.isSupportGame) {
                // The days argument reaches the connector unchanged; GameRecordMapper converts the
                // result.
                connector.settingsFeature().requestHighestGameRecords(days).map(GameRecordMapper)
            } else {
                Single.error(WKUnsupportedException())
            }
        }
    }

    override fun requestGameUsageInfo(): Single<List<List<HsdUsageInfo>>> {
        return Single.defer {
            if (compat.isSupportUsageInfo) {
                // Game usage needs the usage-count feature plus a second numeric feature; with
                // only the first, the result is an empty list rather than an error.
                if (DeviceFeatureSupport.isFeatureSupported(
                        connector,
                        566
                    )
                ) {
                    connector.specialFeature().getGameplayTimesInfo().map(GameplayUsageMapper)
                } else {
                    Single.just(emptyList())
                }
            } else {
                Single.error(WKUnsupportedException())
            }
        }
    }

    override fun requestHabits(): Single<List<HsdHabit>> {
        return Single.defer {
            if (compat.habitMaxNumber > 0) {
                // HabitListMapper delegates back to toHsdHabits on this instance.
                connector.settingsFeature().requestHabits().map(HabitListMapper(this))
            } else {
                Single.error(WKUnsupportedException())
            }
        }
    }

    override fun requestParentalControl(): Single<HsdParentalControl> {
        // Fails at once without any device query, in line with compat.isSupportParentalControl
        // being false.
        return Single.error(WKUnsupportedException())
    }

    override fun requestParentalMode(): Single<HsdParentalMode> {
        return Single.defer {
            if (compat.isSupportParentalMode) {
                connector.specialFeature().getParentModeInfo().map(ParentModeMapper)
            } else {
                Single.error(WKUnsupportedException())
            }
        }
    }

    override fun requestTasks(): Single<Pair<Int, List<HsdTask>>> {
        return Single.defer {
            if (compat.taskMaxNumber > 0) {
                // TaskPairMapper passes the first value of the reply through untouched and
                // converts only the task list.
                connector.specialFeature().getTaskInfo().map(TaskPairMapper(this))
            } else {
                Single.error(WKUnsupportedException())
            }
        }
    }

    override fun resetUsageInfo(): Completable {
        return Completable.defer {
            if (compat.isSupportUsageInfo) {
                connector.specialFeature().resetUsageCount()
            } else {
                Completable.error(WKUnsupportedException())
            }
        }
    }

    override fun setClassRoomMode(mode: HsdClassRoomMode): Completable {
        return Completable.defer {
            if (compat.isSupportClassRoomMode) {
                // Fields are passed in the same order ClassRoomModeMapper reads them back.
                connector.specialFeature().setClassRoomModeInfo(
                    FcClassRoomModeInfo(
                        mode.isEnabled,
                        mode.start,
                        mode.end,
                        mode.repeat
                    )
                )
            } else {
                Completable.error(WKUnsupportedException())
            }
        }
    }

    override fun setGameRankingTrends(trends: List<HsdGameRankingTrend>): Completable {
        return Completable.defer {
            if (compat.isSupportGame) {
                connector.settingsFeature().setGameRankingTrends(
                    trends.map {
                        FcGameRankingTrend(
                            it.gameType,
                            it.ranking,
                            it.trend
                        )
                    })
            } else {
                Completable.error(WKUnsupportedException())
            }
        }
    }

    override fun setHabits(habits: List<HsdHabit>): Completable {
        return Completable.defer {
            if (compat.habitMaxNumber > 0) {
                // fromHsdHabits runs inside defer, so the size cap, id reassignment and the change
                // to the caller's habit ids happen only at subscription.
                connector.settingsFeature().setHabits(fromHsdHabits(habits))
            } else {
                Completable.error(WKUnsupportedException())
            }
        }
    }

    override fun setIceLabels(labels: List<String>): Completable {
        return Completable.defer {
            if (compat.isSupportIce) {
                // At most the first 3 labels are sent, each cut to 63 bytes.
                connector.settingsFeature().setCustomLabels(labels?.take(3)
                    ?.mapNotNull { it.substringMaxBytes(63) })
            } else {
                Completable.error(WKUnsupportedException())
            }
        }
    }

    override fun setParentalControl(control: HsdParentalControl): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun setParentalMode(mode: HsdParentalMode): Completable {
        return Completable.defer {
            if (compat.isSupportParentalMode) {
                // The seven fields are passed in the same order ParentModeMapper reads them back.
                connector.specialFeature().setParentModeInfo(
                    FcParentModeInfo(
                        mode.isEnabled,
                        mode.timeSettingEnabled,
                        mode.enterSettingEnabled,
                        mode.alarmSettingEnabled,
                        mode.gameDurationEnabled,
                        mode.gameStartMinuteOffset,
                        mode.gameEndMinuteOffset
                    )
                )
            } else {
                Completable.error(WKUnsupportedException())
            }
        }
    }

    override fun setTasks(startHolidayId: Int, tasks: List<HsdTask>): Completable {
        return Completable.defer {
            if (compat.taskMaxNumber > 0) {
                // startHolidayId is passed unchanged, and an empty task list still reaches the
                // connector as an empty list rather than being skipped.
                connector.specialFeature().setTaskInfo(
                    startHolidayId,
                    fromHsdTasks(tasks) ?: emptyList()
                )
            } else {
                Completable.error(WKUnsupportedException())
            }
        }
    }

}
