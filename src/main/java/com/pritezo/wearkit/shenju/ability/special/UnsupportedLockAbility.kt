/*
 * Implements WKLockAbility for a device without locks. It pairs with UnsupportedLockCompat, whose
 * flags report both lock kinds as unsupported.
 */
package com.pritezo.wearkit.shenju.ability.special

import com.pritezo.wearkit.apis.ability.special.WKLockAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.special.WKGameLock
import com.pritezo.wearkit.apis.model.special.WKScreenLock
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

class UnsupportedLockAbility : WKLockAbility {

    override val compat: WKLockAbility.Compat = UnsupportedLockCompat()

    override fun requestScreenLock(): Single<WKScreenLock> {
        // Every operation fails immediately with WKUnsupportedException, whatever lock is passed
        // in.
        return Single.error(WKUnsupportedException())
    }

    override fun setScreenLock(lock: WKScreenLock): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun setGameLock(lock: WKGameLock): Completable {
        return Completable.error(WKUnsupportedException())
    }
}
