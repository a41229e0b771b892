/*
 * Forwards the deprecated sleep message stream to the delegate kit in the proxy subject, using
 * switchMap so subscribers move to each new delegate's stream and drop the old one.
 */
package com.pritezo.wearkit.core.ability.data

import com.pritezo.wearkit.apis.ability.data.WKSleepAbility
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Observable

/**
 * WKSleepAbility implemented by proxy
 */
internal class SleepAbilityProxy(val kitManager: ProxyWearKit) : WKSleepAbility {

    @Deprecated("Use WKDeviceAbility.observeMessage instead")
    override fun observeSleepMessage(): Observable<Int> {
        return kitManager.proxySubject.switchMap {
            it.sleepAbility.observeSleepMessage()
        }
    }
}
