package com.pritezo.wearkit.apis.ability.b2b

import com.pritezo.wearkit.apis.model.b2b.HsdClassRoomMode
import com.pritezo.wearkit.apis.model.b2b.HsdGameRankingTrend
import com.pritezo.wearkit.apis.model.b2b.HsdGameRecord
import com.pritezo.wearkit.apis.model.b2b.HsdHabit
import com.pritezo.wearkit.apis.model.b2b.HsdParentalControl
import com.pritezo.wearkit.apis.model.b2b.HsdParentalMode
import com.pritezo.wearkit.apis.model.b2b.HsdTask
import com.pritezo.wearkit.apis.model.b2b.HsdUsageInfo
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

/**
 * Business features for one device type. Each request/set pair here has a matching flag or limit
 * in `Compat`.
 */
interface HsdAbility {

    /**
     * Capabilities reported by the connected device. Check them before calling the related request
     * or set method.
     */
    interface Compat {
        val isSupportParentalMode: Boolean
        val isSupportParentalControl: Boolean
        /**
         * Upper bound for the task list passed to `setTasks`. `habitMaxNumber` plays the same role
         * for `setHabits`.
         */
        val taskMaxNumber: Int
        val habitMaxNumber: Int
        val isSupportUsageInfo: Boolean
        val isSupportClassRoomMode: Boolean
        /**
         * Separate from `isSupportClassRoomMode`, so a device may support classroom mode without
         * supporting repetition.
         */
        val isSupportClassRoomModeRepeat: Boolean
        val isSupportIce: Boolean
        val isSupportGame: Boolean

        /**
         * Maximum number of periods in [HsdParentalControl]
         */
        val parentalControlMaxPeriodNumber: Int
    }

    /**
     * Read `compat` before calling a feature method, since not every device offers every feature.
     */
    val compat: Compat

    /**
     * Retrieve parental mode.
     */
    fun requestParentalMode(): Single<HsdParentalMode>

    /**
     * Set parental mode.
     */
    fun setParentalMode(mode: HsdParentalMode): Completable

    /**
     * Retrieve parental control.
     */
    fun requestParentalControl(): Single<HsdParentalControl>

    /**
     * Set parental control.
     */
    fun setParentalControl(control: HsdParentalControl): Completable

    /**
     * Retrieve tasks
     * @return pair of coins and tasks
     */
    fun requestTasks(): Single<Pair<Int, List<HsdTask>>>

    /**
     * Set tasks.
     */
    fun setTasks(coins: Int, tasks: List<HsdTask>): Completable

    /**
     * Exchange task reward.
     */
    fun exchangeTaskReward(): Single<Boolean>

    /**
     * Retrieve habits.
     */
    fun requestHabits(): Single<List<HsdHabit>>

    /**
     * Set habits.
     */
    fun setHabits(habits: List<HsdHabit>): Completable

    /**
     * Retrieve application usage information
     */
    fun requestAppUsageInfo(): Single<List<List<HsdUsageInfo>>>

    /**
     * Retrieve game usage information
     */
    fun requestGameUsageInfo(): Single<List<List<HsdUsageInfo>>>

    /**
     * Retrieve highest record of game.
     */
    fun requestGameHighestRecords(gameType: Int): Single<List<HsdGameRecord>>

    /**
     * Set game ranking trends.
     */
    fun setGameRankingTrends(trends: List<HsdGameRankingTrend>): Completable

    /**
     * Reset all usage information.
     */
    fun resetUsageInfo(): Completable

    /**
     * Retrieve classroom mode.
     */
    fun requestClassRoomMode(): Single<HsdClassRoomMode>

    /**
     * Set classroom mode.
     */
    fun setClassRoomMode(mode: HsdClassRoomMode): Completable

    /**
     * Set ice labels.
     */
    fun setIceLabels(labels: List<String>): Completable

}
