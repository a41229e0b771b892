/*
 * Reports the women-health feature as unavailable: every operation fails with
 * WKUnsupportedException and both compat checks return false.
 */
package com.pritezo.wearkit.shenju.ability.config

import com.pritezo.wearkit.apis.ability.config.WKWomenHealthAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.config.WKWomenHealthConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

class UnsupportedWomenHealthAbility : WKWomenHealthAbility {

    override val config: WKWomenHealthConfig get() {
        // This getter throws synchronously, unlike the stream methods below, so callers must check
        // compat.isSupport() or catch before reading config.
        throw WKUnsupportedException()
    }

    override fun observeConfig(emitCurrent: Boolean): Observable<WKWomenHealthConfig> {
        // The error is delivered when a subscriber subscribes, not when this method is called.
        return Observable.error(WKUnsupportedException())
    }

    override fun setConfig(config: WKWomenHealthConfig): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override val compat: WKWomenHealthAbility.Compat = UnsupportedWomenHealthCompat()

    class UnsupportedWomenHealthCompat : WKWomenHealthAbility.Compat {
        override fun isSupport() = false
        override fun isSupportRemindFlags() = false
    }
}
