/*
 * Implements do-not-disturb as unavailable: config is a default WKTimeRangeConfig, setConfig fails
 * with WKUnsupportedException on subscribe, and compat reports both capabilities as false.
 */
package com.pritezo.wearkit.shenju.ability.config

import com.pritezo.wearkit.apis.ability.config.WKDndAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.config.WKTimeRangeConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

class UnsupportedDndAbility : WKDndAbility {

    override val config: WKTimeRangeConfig get() {
        return WKTimeRangeConfig()
    }

    override fun observeConfig(emitCurrent: Boolean): Observable<WKTimeRangeConfig> {
        // never() neither emits nor terminates, so subscribers wait indefinitely rather than
        // receiving an error and should be disposed when no longer needed.
        return Observable.never()
    }

    override fun setConfig(config: WKTimeRangeConfig): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override val compat: WKDndAbility.Compat = UnsupportedDndCompat()

    class UnsupportedDndCompat : WKDndAbility.Compat {
        override fun isSupport() = false
        override fun isSupportTimeAcrossDays() = false
    }
}
