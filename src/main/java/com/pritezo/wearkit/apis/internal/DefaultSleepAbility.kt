/*
 * Implements WKSleepAbility with a deprecated sleep-message stream that never emits, completes or
 * fails.
 */
package com.pritezo.wearkit.apis.internal

import com.pritezo.wearkit.apis.ability.data.WKSleepAbility
import io.reactivex.rxjava3.core.Observable

class DefaultSleepAbility : WKSleepAbility {
    @Suppress("DEPRECATION")
    @Deprecated("Use WKDeviceAbility.observeMessage instead")
    override fun observeSleepMessage(): Observable<Int> {
        return Observable.never()
    }
}
