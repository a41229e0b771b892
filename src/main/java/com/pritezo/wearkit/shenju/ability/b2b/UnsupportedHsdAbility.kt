/*
 * Implements HsdAbility for a device with no HSD support: each request and set method returns a
 * stream that fails with WKUnsupportedException, built by the UnsupportedSingles and
 * UnsupportedCompletables helpers. The compat object reports every limit as zero and every support
 * flag as false, so a caller that checks compat first sees no feature available. A call made
 * anyway fails only on subscription, not at call time.
 */
package com.pritezo.wearkit.shenju.ability.b2b

import com.pritezo.wearkit.apis.ability.b2b.HsdAbility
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

class UnsupportedHsdAbility : HsdAbility {

    /**
     * A single compat instance is held per ability, and its getters return constants, so every
     * read gives the same answer.
     */
    override val compat: HsdAbility.Compat = UnsupportedHsdCompat()

    /**
     * Reports zero for every limit and false for every isSupport flag, so no HSD feature appears
     * available.
     */
    class UnsupportedHsdCompat : HsdAbility.Compat {
        override val parentalControlMaxPeriodNumber: Int
            get() = 0
        override val isSupportClassRoomModeRepeat: Boolean
            get() = false
        override val taskMaxNumber: Int
            get() = 0
        override val habitMaxNumber: Int
            get() = 0
        override val isSupportUsageInfo: Boolean
            get() = false
        override val isSupportParentalMode: Boolean
            get() = false
        override val isSupportGame: Boolean
            get() = false
        override val isSupportIce: Boolean
            get() = false
        override val isSupportParentalControl: Boolean
            get() = false
        override val isSupportClassRoomMode: Boolean
            get() = false
    }

    /**
     * The type argument for UnsupportedSingles.error is inferred from the declared return type,
     * and the same holds for every request method below.
     */
    override fun requestTasks(): Single<Pair<Int, List<HsdTask>>> {
        return UnsupportedSingles.error()
    }

    /**
     * Every setter here ignores its arguments, and the returned Completable fails only once
     * subscribed, so no call throws directly.
     */
    override fun setTasks(repeat: Int, tasks: List<HsdTask>): Completable {
        return UnsupportedCompletables.error()
    }

    override fun exchangeTaskReward(): Single<Boolean> {
        return UnsupportedSingles.error()
    }

    override fun requestClassRoomMode(): Single<HsdClassRoomMode> {
        return UnsupportedSingles.error()
    }

    override fun setClassRoomMode(mode: HsdClassRoomMode): Completable {
        return UnsupportedCompletables.error()
    }

    override fun setHabits(habits: List<HsdHabit>): Completable {
        return UnsupportedCompletables.error()
    }

    override fun requestHabits(): Single<List<HsdHabit>> {
        return UnsupportedSingles.error()
    }

    override fun requestAppUsageInfo(): Single<List<List<HsdUsageInfo>>> {
        return UnsupportedSingles.error()
    }

    override fun resetUsageInfo(): Completable {
        return UnsupportedCompletables.error()
    }

    override fun requestParentalMode(): Single<HsdParentalMode> {
        return UnsupportedSingles.error()
    }

    override fun setParentalMode(mode: HsdParentalMode): Completable {
        return UnsupportedCompletables.error()
    }

    override fun setParentalControl(control: HsdParentalControl): Completable {
        return UnsupportedCompletables.error()
    }

    override fun requestParentalControl(): Single<HsdParentalControl> {
        return UnsupportedSingles.error()
    }

    override fun setGameRankingTrends(trends: List<HsdGameRankingTrend>): Completable {
        return UnsupportedCompletables.error()
    }

    /**
     * timestamp is not read, and the Single errors whatever its value.
     */
    override fun requestGameHighestRecords(timestamp: Int): Single<List<HsdGameRecord>> {
        return UnsupportedSingles.error()
    }

    override fun requestGameUsageInfo(): Single<List<List<HsdUsageInfo>>> {
        return UnsupportedSingles.error()
    }

    override fun setIceLabels(labels: List<String>): Completable {
        return UnsupportedCompletables.error()
    }

}
