/*
 * Implements WKBusinessCardAbility for a device without the feature, and reports it as unsupported
 * through UnsupportedBusinessCardCompat.
 */
package com.pritezo.wearkit.shenju.ability.special

import com.pritezo.wearkit.apis.ability.special.WKBusinessCardAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.base.utils.FixedHashMap
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

class UnsupportedBusinessCardAbility : WKBusinessCardAbility {

    override val compat: WKBusinessCardAbility.Compat = UnsupportedBusinessCardCompat()

    override fun set(map: FixedHashMap<String, String>): Completable {
        // The map is ignored and the Completable fails at once with WKUnsupportedException.
        return Completable.error(WKUnsupportedException())
    }

    override fun request(): Single<FixedHashMap<String, String>> {
        // Single.never emits no value and no error, so a subscriber waits indefinitely unless it
        // applies its own timeout.
        return Single.never()
    }
}
