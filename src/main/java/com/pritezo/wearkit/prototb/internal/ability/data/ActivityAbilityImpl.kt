/*
 * Adapts the device's activity goal and activity support details to the WKActivityAbility API,
 * using the connector's device info manager. Goal reads and writes convert between the _GoalConfig
 * protobuf and WKActivityGoalConfig. The reminder attribute list is packed into an integer
 * bitmask, with each attribute's enum ordinal as its bit position. Live activity updates come from
 * observeActivityItems in the same package.
 */
package com.pritezo.wearkit.prototb.internal.ability.data

import com.pritezo.wearkit.apis.ability.data.WKActivityAbility
import com.pritezo.wearkit.apis.model.config.WKActivityGoalConfig
import com.pritezo.wearkit.apis.model.data.WKActivityAttribute
import com.pritezo.wearkit.apis.model.data.WKActivityItem
import com.pritezo.wearkit.base.utils.FlagUtil
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility
import com.pritezo.wearkit.prototb.internal.pb._GoalConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable

internal class ActivityAbilityImpl(
    private val connector: PbConnector,
) : WKActivityAbility {

    @Deprecated("Use WKDeviceAbility.observeMessage instead")
    override fun observeActivityChange(): Observable<WKActivityItem> {
        // Delegates to observeActivityItems, which parses matching device packets into items.
        return observeActivityItems(connector)
    }

    override fun syncGoalConfig(config: WKActivityGoalConfig): Maybe<WKActivityGoalConfig> {
        // On success this completes as an empty Maybe; the passed config is not echoed back, and
        // send errors arrive as Maybe errors.
        return setGoalConfig(config).toMaybe()
    }

    override fun getGoalConfig(): WKActivityGoalConfig {
        // Converts the manager's current goalConfig value synchronously, with no request sent to
        // the device.
        return connector.deviceInfoManager.goalConfig.toWKGoalConfig()
    }

    override fun observeGoalConfig(replay: Boolean): Observable<WKActivityGoalConfig> {
        return connector.deviceInfoManager.observeGoalConfig(replay).map { it.toWKGoalConfig() }
    }

    override fun setGoalConfig(config: WKActivityGoalConfig): Completable {
        return connector.deviceInfoManager.sendGoalConfig(config.toGoalConfigProto())
    }

    override fun getCompat(): WKActivityAbility.Compat = compat

    private val compat = object : WKActivityAbility.Compat {
        override fun isSupportActivityChange(): Boolean {
            return PbDeviceAbility.isAbilityFlagSet(connector.deviceInfoManager.deviceInfo, "connector.configFeature.getDeviceInfo().ability", 45)
        }

        override fun isSupportDisabledReminds(): Boolean {
            return true
        }

        override fun getActivityAttributes(): List<WKActivityAttribute> {
            // Device reports its activity attributes as one byte per attribute
            val activityPb = connector.deviceInfoManager.deviceInfo.activity
            // An empty byte list falls back to SPORT_DURATION, STEPS and CALORIES, in that order.
            return if (activityPb.isEmpty()) {
                listOf(
                    WKActivityAttribute.SPORT_DURATION,
                    WKActivityAttribute.STEPS,
                    WKActivityAttribute.CALORIES,
                )
            } else {
                // Order and duplicates from the device are kept, and any byte without a case, such
                // as 0 or 2, becomes SPORT_DURATION; for example, bytes [1, 6] give [STEPS,
                // CALORIES].
                activityPb.map {
                    when (it.toInt()) {
                        1    -> WKActivityAttribute.STEPS
                        3    -> WKActivityAttribute.NUMBER
                        4    -> WKActivityAttribute.DURATION
                        5    -> WKActivityAttribute.DISTANCE
                        6    -> WKActivityAttribute.CALORIES
                        else -> WKActivityAttribute.SPORT_DURATION
                    }
                }
            }
        }
    }

    /**
     * The timestamp comes from the local clock at conversion time, so every read or emission of
     * the same stored goal gets a new value. Distance and calories are widened to Double here and
     * narrowed back to Float in toGoalConfigProto.
     */
    private fun _GoalConfig.toWKGoalConfig(): WKActivityGoalConfig {
        return WKActivityGoalConfig(
            System.currentTimeMillis(),
            steps,
            distance.toDouble(),
            calories.toDouble(),
            duration,
            number,
            sportDuration,
            attributesFromFlags(flags)
        )
    }

    /**
     * Returns the attributes whose bit is clear, using each attribute's ordinal as its bit index.
     * When every bit is set the result is null rather than an empty list. This reverses
     * flagsFromAttributes.
     */
    private fun attributesFromFlags(flags: Int): List<WKActivityAttribute>? {
        val list = arrayListOf<WKActivityAttribute>()
        WKActivityAttribute.values().forEach {
            if (!FlagUtil.isFlagEnabled(flags, 1 shl it.ordinal)) {
                list.add(it)
            }
        }
        return if (list.isEmpty()) null else list
    }

    private fun flagsFromAttributes(attributes: List<WKActivityAttribute>?): Int {
        // A null or empty list sets one bit per attribute value, which attributesFromFlags decodes
        // back to null. Otherwise only the bits of attributes missing from the list are set. So a
        // list holding just STEPS sets every bit except STEPS's ordinal, and it decodes back to
        // [STEPS].
        return if (attributes.isNullOrEmpty()) {
            (1 shl WKActivityAttribute.values().size) - 1
        } else {
            var disabled = 0
            WKActivityAttribute.values().forEach {
                if (!attributes.contains(it)) {
                    disabled = FlagUtil.addFlag(disabled, 1 shl it.ordinal)
                }
            }
            disabled
        }
    }

    /**
     * disabledReminds is encoded through flagsFromAttributes, and narrowing distance and calories
     * to Float can lose precision on the way to the device.
     */
    private fun WKActivityGoalConfig.toGoalConfigProto(): _GoalConfig {
        val builder = _GoalConfig.newBuilder()
            .setSteps(steps)
            .setDistance(distance.toFloat())
            .setCalories(calories.toFloat())
            .setDuration(duration)
            .setSportDuration(sportDuration)
            .setNumber(number)
            .setFlags(flagsFromAttributes(disabledReminds))
        return builder.build()
    }
}
