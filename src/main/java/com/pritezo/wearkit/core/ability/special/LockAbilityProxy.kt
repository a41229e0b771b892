/*
 * Reads and writes the screen lock and sets the game lock by delegating each call to the
 * lockAbility of the kit currently in proxySubject.
 */
package com.pritezo.wearkit.core.ability.special

import com.pritezo.wearkit.apis.ability.special.WKLockAbility
import com.pritezo.wearkit.apis.model.special.WKGameLock
import com.pritezo.wearkit.apis.model.special.WKScreenLock
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

internal class LockAbilityProxy(private val kitManager: ProxyWearKit) : WKLockAbility {

    /**
     * compat is fetched from the current kit on every read rather than cached, so it changes when
     * proxySubject holds a different kit.
     */
    override val compat: WKLockAbility.Compat
        get() = kitManager.proxySubject.value!!.lockAbility.compat

    override fun requestScreenLock(): Single<WKScreenLock> {
        return kitManager.proxySubject.value!!.lockAbility.requestScreenLock()
    }

    override fun setScreenLock(lock: WKScreenLock): Completable {
        return kitManager.proxySubject.value!!.lockAbility.setScreenLock(lock)
    }

    override fun setGameLock(lock: WKGameLock): Completable {
        return kitManager.proxySubject.value!!.lockAbility.setGameLock(lock)
    }
}
