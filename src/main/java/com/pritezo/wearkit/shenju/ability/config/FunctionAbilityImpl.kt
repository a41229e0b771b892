/*
 * Exposes the device's function configuration by delegating reads, change streams and saves to the
 * shared DeviceConfigFeature, keeping no state of its own.
 */
package com.pritezo.wearkit.shenju.ability.config

import com.pritezo.wearkit.apis.ability.config.WKFunctionAbility
import com.pritezo.wearkit.apis.model.config.WKFunctionConfig
import com.pritezo.wearkit.shenju.util.DeviceConfigFeature
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

class FunctionAbilityImpl(private val configFeature: DeviceConfigFeature) : WKFunctionAbility {

    override fun getConfig(): WKFunctionConfig {
        return configFeature.functionConfig
    }

    override fun observeConfig(emitCurrent: Boolean): Observable<WKFunctionConfig> {
        return configFeature.observeFunctionConfig().run {
            // The current value is read when observeConfig is called, not on subscribe, so a late
            // subscriber may first see an older snapshot.
            if (emitCurrent) startWithItem(configFeature.functionConfig) else this
        }
    }

    override fun setConfig(config: WKFunctionConfig): Completable {
        return configFeature.saveFunctionConfig(config)
    }
}
