/*
 * Bridges the wearkit activity-goal interface onto the fitcloud connector. It converts goals
 * between the two models and keeps the last known goal in the connector's settings helper. Reads
 * come from that cache, and observeGoalConfig reads it again whenever the connector reports a
 * connection. Both setters go through setInternal, which writes the goal to the device. Then,
 * depending on a device feature, it either reads the goal back and lets GoalSyncMapper decide what
 * to cache and emit, or caches the sent goal once the write completes.
 */
package com.pritezo.wearkit.fitcloud.ability.data

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcExerciseGoal
import com.pritezo.wearkit.apis.ability.data.WKActivityAbility
import com.pritezo.wearkit.apis.model.config.WKActivityGoalConfig
import com.pritezo.wearkit.apis.model.data.WKActivityAttribute
import com.pritezo.wearkit.apis.model.data.WKActivityItem
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.fitcloud.WKFitCloudConnector
import com.pritezo.wearkit.fitcloud.ability.b2b.DeviceFeatureSupport
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeSource
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function
import kotlin.math.roundToInt

internal class ActivityGoalAbility(
    private val rawConnector: FcConnector,
    internalConnector: WKFitCloudConnector
) : WKActivityAbility {

    /**
     * Shared settings cache. Its goal is read by getGoalConfig and observeGoalConfig, and in this
     * class it is written only after a device write succeeds, in setInternal or GoalSyncMapper.
     */
    private val holder = internalConnector.getSettingsHelper()

    override fun getGoalConfig(): WKActivityGoalConfig {
        // Returns the cached value without contacting the device, so before any write it is
        // whatever the settings helper holds.
        return holder.goal.toWKConfig()
    }

    @Deprecated("Use WKDeviceAbility.observeMessage instead")
    override fun observeActivityChange(): Observable<WKActivityItem> {
        // A source that never emits, completes or errors.
        return Observable.never()
    }

    /**
     * Each time the connector state becomes CONNECTED, the cached goal is read again, and
     * distinctUntilChanged drops a value equal to the previous one. With replay, the current goal
     * is prepended after that filter, so it is not compared with the first value that follows.
     */
    override fun observeGoalConfig(replay: Boolean): Observable<WKActivityGoalConfig> {
        return rawConnector.observerConnectorState()
            .filter { it == ConnectorState.CONNECTED }
            .map { holder.goal.toWKConfig() }
            .distinctUntilChanged()
            .let {
                if (replay) {
                    it.startWithItem(getGoalConfig())
                } else {
                    it
                }
            }
    }

    override fun setGoalConfig(config: WKActivityGoalConfig): Completable {
        // Passing true stamps the goal with the current time instead of the config's own
        // timestamp. Any read-back goal is discarded, so only completion or error reaches the
        // caller.
        val goal = config.toFcConfig(true)
        return setInternal(goal)
            .ignoreElement()
    }

    override fun syncGoalConfig(config: WKActivityGoalConfig): Maybe<WKActivityGoalConfig> {
        // Keeps the config's own timestamp. The Maybe emits the device's goal when it differs from
        // the one sent, and completes empty otherwise.
        val goal = config.toFcConfig(false)
        return setInternal(goal)
    }

    /**
     * Sends the goal to the device.
     *
     * With feature 537 the goal is read back from the device and emitted only when it differs
     * from the one sent. Otherwise the goal is stored locally and nothing is emitted.
     */
    private fun setInternal(goal: FcExerciseGoal): Maybe<WKActivityGoalConfig> {
        val setCompletable = rawConnector.settingsFeature().setExerciseGoal(goal)
        // When the write fails, the Maybe errors, and in both branches the cache is left as it
        // was, because neither the read-back nor doOnComplete runs.
        val result = if (DeviceFeatureSupport.isFeatureSupported(rawConnector, FcDeviceInfo.Feature.BASE_ABILITY)) {
            setCompletable
                .andThen(rawConnector.settingsFeature().requestExerciseGoal())
                .flatMapMaybe(GoalSyncMapper(goal, this))
        } else {
            setCompletable
                .doOnComplete {
                    holder.goal = goal
                }
                .andThen(Maybe.empty<FcExerciseGoal>())
        }.map { it.toWKConfig() }
        return result
    }

    /**
     * Built once per instance and returned by getCompat. The feature-based answers are evaluated
     * again on every call.
     */
    private val compat: WKActivityAbility.Compat = object : WKActivityAbility.Compat {
        override fun isSupport(): Boolean {
            return DeviceFeatureSupport.isFeatureSupported(rawConnector, FcDeviceInfo.Feature.ACTIVITY)
        }

        override fun isSupportActivityChange(): Boolean {
            return false
        }

        override fun isSupportDisabledReminds(): Boolean {
            return false
        }

        override fun getActivityAttributes(): List<WKActivityAttribute> {
            // Steps and calories are listed in both cases. The sport-duration feature only decides
            // whether the first attribute is sport duration or distance.
            return if (DeviceFeatureSupport.isFeatureSupported(rawConnector, FcDeviceInfo.Feature.ACTIVITY_SPORT_DURATION)) {
                listOf(WKActivityAttribute.SPORT_DURATION, WKActivityAttribute.STEPS, WKActivityAttribute.CALORIES)
            } else {
                listOf(WKActivityAttribute.DISTANCE, WKActivityAttribute.STEPS, WKActivityAttribute.CALORIES)
            }
        }
    }

    override fun getCompat(): WKActivityAbility.Compat {
        return compat
    }

    /**
     * Used as the flatMapMaybe step in setInternal. It compares the read-back goal with the sent
     * one using equals, and updates the cache as a side effect before returning.
     */
    private class GoalSyncMapper(private val goal: FcExerciseGoal, private val ability: ActivityGoalAbility) :
        Function<FcExerciseGoal, MaybeSource<FcExerciseGoal>> {
        override fun apply(it: FcExerciseGoal): MaybeSource<FcExerciseGoal> {
            return if (it == goal) {
                // The device kept the goal that was sent: store it, nothing new to emit
                ability.holder.goal = goal
                Maybe.empty()
            } else {
                // The device holds a different goal, so that goal becomes the cached value and is
                // emitted to syncGoalConfig callers.
                ability.holder.goal = it
                Maybe.just(it)
            }
        }
    }

    /**
     * Converts the apis[WKActivityGoalConfig] to the fitcloud-sdk[FcExerciseGoal]
     *
     * @param useCurrentTime If true, the timestamp will be set to current time
     */
    private fun WKActivityGoalConfig.toFcConfig(useCurrentTime: Boolean): FcExerciseGoal {
        // Distance ×100 and calories ×1000 are rounded to the nearest whole number: 1.5 gives 150,
        // and 1.15 gives 115. Seconds become milliseconds.
        return FcExerciseGoal(
            steps,
            (distance * 100).roundToInt(),
            (calories * 1000).roundToInt(),
            if (useCurrentTime) {
                System.currentTimeMillis()
            } else {
                // The sport duration below is divided by 60 using integer division, so 90 gives 1
                // and 59 gives 0.
                timestampSeconds * 1000
            },
            sportDuration / 60
        )
    }

    /**
     * Converts the fitcloud-sdk[FcExerciseGoal] to the apis[WKActivityGoalConfig]
     */
    private fun FcExerciseGoal.toWKConfig(): WKActivityGoalConfig {
        // Reverses toFcConfig: a distance of 150 becomes 1.5 and a calorie value of 1500 becomes
        // 1.5, and the timestamp drops its milliseconds by integer division. Sport duration is
        // multiplied by 60, so 90 sent through toFcConfig comes back as 60. The two zero arguments
        // are the same for every goal built here.
        return WKActivityGoalConfig(
            timestamp / 1000,
            step,
            distance / 100.0,
            calorie / 1000.0,
            0,
            0,
            sportDuration * 60
        )
    }
}
