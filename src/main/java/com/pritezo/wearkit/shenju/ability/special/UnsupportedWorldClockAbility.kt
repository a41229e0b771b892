package com.pritezo.wearkit.shenju.ability.special

import com.pritezo.wearkit.apis.ability.special.WKWorldClockAbility
import com.pritezo.wearkit.apis.model.special.WKWorldClock
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

/**
 * Implements WKWorldClockAbility for a device without world clocks. Reads and writes succeed
 * without an error.
 */
class UnsupportedWorldClockAbility : WKWorldClockAbility {

    override val compat: WKWorldClockAbility.Compat = UnsupportedWorldClockCompat()

    override fun requestClocks(): Single<List<WKWorldClock>> {
        // Succeeds with an empty list rather than failing, so callers see no clocks.
        return Single.just(emptyList())
    }

    override fun setClocks(list: List<WKWorldClock>?): Completable {
        // Completes at once and discards the list, including a null one.
        return Completable.complete()
    }
}
