package com.pritezo.wearkit.abmate.internal.ability.config

import com.pritezo.wearkit.apis.ability.config.WKFunctionAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.config.WKFunctionConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

/**
 * The device has none of the function switches: the config is the default one, and setting it
 * fails with [WKUnsupportedException].
 */
class InternalFunctionAbility : WKFunctionAbility {

    override fun getConfig(): WKFunctionConfig = WKFunctionConfig()

    override fun observeConfig(replay: Boolean): Observable<WKFunctionConfig> {
        return if (replay) Observable.just(config) else Observable.never()
    }

    override fun setConfig(config: WKFunctionConfig): Completable {
        return Completable.error(WKUnsupportedException())
    }
}
