/*
 * Maps unit preferences onto numbered flags of the FcFunctionAbility config. A set flag 3 means
 * not metric, and a set flag 4 means not centigrade. The getter and UnitConfigMapper decode the
 * flags the same way. A write reads the current config, changes only the unit flags, and sends it
 * back.
 */
package com.pritezo.wearkit.fitcloud.ability.config

import com.pritezo.fitcloud.sdk.apis.ability.config.FcFunctionAbility
import com.pritezo.fitcloud.sdk.v2.model.config.FcFunctionConfig
import com.pritezo.fitcloud.sdk.v2.model.config.toBuilder
import com.pritezo.wearkit.apis.ability.config.WKUnitAbility
import com.pritezo.wearkit.apis.model.config.WKUnitConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

internal class UnitAbilityImpl(val ability: FcFunctionAbility) : WKUnitAbility {

    override val compat: WKUnitAbility.Compat = UnitCompat()

    override val config: WKUnitConfig
        get() {
            val fcConfig = ability.config
            // For example, flag 3 clear and flag 4 set give metric with Fahrenheit.
            return WKUnitConfig.base(!fcConfig.isFlagEnabled(3), !fcConfig.isFlagEnabled(4))
        }

    override fun observeConfig(replay: Boolean): Observable<WKUnitConfig> {
        return ability.observeConfig(replay).map(UnitConfigMapper.instance)
    }

    override fun setConfig(config: WKUnitConfig): Completable {
        // Building from the current config keeps every unrelated flag at its present value.
        val builder = ability.config.toBuilder()
        // Flags 3 and 8 follow the metric setting, flag 4 the temperature unit
        builder.setFlagEnabled(3, !config.isMetric)
        // Flag 8 is written but never read back by the getter or the mapper.
        builder.setFlagEnabled(8, !config.isMetric)
        builder.setFlagEnabled(4, !config.isCentigrade)
        return ability.setConfig(builder.create())
    }

    override fun syncConfig(config: WKUnitConfig): Maybe<WKUnitConfig> {
        // toMaybe on a Completable emits no item, so callers get completion or an error but never
        // the config.
        return setConfig(config).toMaybe()
    }

    class UnitCompat : WKUnitAbility.Compat {
        /**
         * A split metric setting is never offered.
         */
        override fun isSupportSplitMetric(): Boolean {
            return false
        }
    }

    class UnitConfigMapper private constructor() : Function<FcFunctionConfig, WKUnitConfig> {
        companion object {
            /**
             * Stateless and shared, so one instance serves every observeConfig call.
             */
            val instance = UnitConfigMapper()
        }

        override fun apply(t: FcFunctionConfig): WKUnitConfig {
            return WKUnitConfig.base(!t.isFlagEnabled(3), !t.isFlagEnabled(4))
        }
    }
}
