/*
 * Holds a function config locally while a write is in flight, so getConfig returns it at once;
 * otherwise it reads ConfigFeature. observeConfig passes feature updates through.
 */
package com.pritezo.fitcloud.sdk.internal.ability.config

import com.pritezo.fitcloud.sdk.apis.ability.config.FcFunctionAbility
import com.pritezo.fitcloud.sdk.v2.features.ConfigFeature
import com.pritezo.fitcloud.sdk.v2.model.config.FcFunctionConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

internal class FunctionConfigAbilityImpl(
    private val configFeature: ConfigFeature,
) : FcFunctionAbility {

    private var cachedConfig: FcFunctionConfig? = null

    override fun getConfig(): FcFunctionConfig {
        return cachedConfig ?: configFeature.functionConfig
    }

    override fun observeConfig(withCurrent: Boolean): Observable<FcFunctionConfig> {
        val source = configFeature.observerFunctionConfig()
        return if (withCurrent) {
            // The start item is read from configFeature when observeConfig is called, not from
            // cachedConfig.
            source.startWithItem(configFeature.functionConfig)
        } else {
            source
        }
    }

    override fun setConfig(config: FcFunctionConfig): Completable {
        cachedConfig = config
        return configFeature.setFunctionConfig(config)
            .doFinally {
                // Clears only if no later setConfig stored a different value, so a finished
                // earlier write cannot wipe a newer pending one.
                if (cachedConfig == config) {
                    cachedConfig = null
                }
            }
    }
}
