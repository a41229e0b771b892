/*
 * Sport ability with no support on this protocol. Compat reports no sport state, observing
 * completes at once with no items, and a one-off request fails with WKUnsupportedException.
 */
package com.pritezo.wearkit.prototb.internal.ability.data

import com.pritezo.wearkit.apis.ability.data.WKSportAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.data.WKSportState
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

internal class SportAbilityImpl : WKSportAbility {

    override val compat: WKSportAbility.Compat = UnsupportedSportCompat()


    /**
     * Completes immediately, so subscribers get neither a state nor an error.
     */
    override fun observeSportState(): Observable<WKSportState> {
        return Observable.empty()
    }

    override fun requestSportState(): Single<WKSportState> {
        return Single.error(WKUnsupportedException())
    }

    private class UnsupportedSportCompat : WKSportAbility.Compat {
        override fun isSupportSportState(): Boolean {
            return false
        }
    }
}
