/*
 * Adapts the activity-goal operations of WKActivityAbility onto DeviceConfigFeature, so reads,
 * observation and saves of the goal config all go through that one shared object. Change
 * observation is inert, and the nested Compat reports fixed capabilities.
 */
package com.pritezo.wearkit.shenju.ability.data

import com.pritezo.wearkit.apis.ability.data.WKActivityAbility
import com.pritezo.wearkit.apis.model.config.WKActivityGoalConfig
import com.pritezo.wearkit.apis.model.data.WKActivityAttribute
import com.pritezo.wearkit.apis.model.data.WKActivityItem
import com.pritezo.wearkit.shenju.util.DeviceConfigFeature
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable

class ActivityAbility(
    private val configFeature: DeviceConfigFeature
) : WKActivityAbility {

    /**
     * Returns a stream that never emits, completes or errors, so a subscriber stays subscribed
     * without receiving anything.
     */
    @Deprecated("Use WKDeviceAbility.observeMessage instead")
    override fun observeActivityChange(): Observable<WKActivityItem> = Observable.never()

    /**
     * One Compat instance is created per ability, and getCompat hands out that same instance to
     * every caller.
     */
    private val compat = Compat()

    override fun getCompat(): WKActivityAbility.Compat = compat

    override fun getGoalConfig(): WKActivityGoalConfig = configFeature.activityGoalConfig

    override fun observeGoalConfig(withCurrent: Boolean): Observable<WKActivityGoalConfig> {
        val observable = configFeature.observeActivityGoalConfig()
        // With withCurrent true, the goal stored when this method is called is emitted first, then
        // later changes from the feature stream follow.
        return if (withCurrent) {
            observable.startWithItem(configFeature.activityGoalConfig)
        } else {
            observable
        }
    }

    override fun setGoalConfig(config: WKActivityGoalConfig): Completable {
        return configFeature.saveGoal(config)
    }

    /**
     * Saves the same way as setGoalConfig, then completes empty instead of returning a config; a
     * save error reaches the subscriber as the Maybe's error.
     */
    override fun syncGoalConfig(config: WKActivityGoalConfig): Maybe<WKActivityGoalConfig> {
        return configFeature.saveGoal(config).andThen(Maybe.empty())
    }

    class Compat : WKActivityAbility.Compat {

        override fun isSupportActivityChange() = false

        override fun isSupportDisabledReminds() = false

        /**
         * A new list is built on each call and always holds these three attributes in this order.
         */
        override fun getActivityAttributes(): List<WKActivityAttribute> {
            return listOf(
                WKActivityAttribute.SPORT_DURATION,
                WKActivityAttribute.STEPS,
                WKActivityAttribute.CALORIES,
            )
        }
    }
}
