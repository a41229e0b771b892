/*
 * Forwards activity and goal calls to the delegate kit held by the proxy subject. The getters and
 * the set and sync calls read the current value once and need it non-null. Both observe methods
 * switchMap over the subject, keeping one stream across delegate changes.
 */
package com.pritezo.wearkit.core.ability.data

import com.pritezo.wearkit.apis.ability.data.WKActivityAbility
import com.pritezo.wearkit.apis.model.config.WKActivityGoalConfig
import com.pritezo.wearkit.apis.model.data.WKActivityItem
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable

/**
 * WKActivityAbility implemented by proxy
 */
internal class ActivityAbilityProxy(val kitManager: ProxyWearKit) : WKActivityAbility {

    override fun getCompat(): WKActivityAbility.Compat = kitManager.proxySubject.value!!.activityAbility.getCompat()

    override fun getGoalConfig(): WKActivityGoalConfig = kitManager.proxySubject.value!!.activityAbility.getGoalConfig()

    @Deprecated("Use WKDeviceAbility.observeMessage instead")
    override fun observeActivityChange(): Observable<WKActivityItem> {
        // Deprecated in favour of WKDeviceAbility.observeMessage, yet still forwarded, following
        // each new delegate like observeGoalConfig.
        return kitManager.proxySubject.switchMap {
            it.activityAbility.observeActivityChange()
        }
    }

    override fun observeGoalConfig(replay: Boolean): Observable<WKActivityGoalConfig> {
        return kitManager.proxySubject.switchMap {
            it.activityAbility.observeGoalConfig(replay)
        }
    }

    override fun setGoalConfig(config: WKActivityGoalConfig): Completable {
        return kitManager.proxySubject.value!!.activityAbility.setGoalConfig(config)
    }

    /**
     * The Maybe comes from the delegate current at call time and is not re-routed here if the
     * subject changes.
     */
    override fun syncGoalConfig(config: WKActivityGoalConfig): Maybe<WKActivityGoalConfig> {
        return kitManager.proxySubject.value!!.activityAbility.syncGoalConfig(config)
    }
}
