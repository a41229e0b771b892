/*
 * Reads and sets the device's screen lock and sets its game lock, while compat tells which locks
 * exist and the password length.
 */
package com.pritezo.wearkit.apis.ability.special

import com.pritezo.wearkit.apis.model.special.WKGameLock
import com.pritezo.wearkit.apis.model.special.WKScreenLock
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface WKLockAbility {

    val compat: Compat

    interface Compat {
        val isSupportScreenLock: Boolean
        val isSupportGameLock: Boolean
        /** The number of digits of the screen lock's password. */
        val passwordLength: Int
    }

    fun requestScreenLock(): Single<WKScreenLock>
    fun setScreenLock(lock: WKScreenLock): Completable
    /**
     * There is no request call for the game lock, so it can only be written, not read back.
     */
    fun setGameLock(lock: WKGameLock): Completable
}
