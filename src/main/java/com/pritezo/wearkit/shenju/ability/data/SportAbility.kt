/*
 * Implements WKSportAbility as unsupported: a state request fails with WKUnsupportedException, and
 * state observation never emits.
 */
package com.pritezo.wearkit.shenju.ability.data

import com.pritezo.wearkit.apis.ability.data.WKSportAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.data.WKSportState
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

class SportAbility : WKSportAbility {

    override fun requestSportState(): Single<WKSportState> {
        return Single.error(WKUnsupportedException())
    }

    override fun observeSportState(): Observable<WKSportState> {
        return Observable.never()
    }

    override val compat = Compat()

    class Compat : WKSportAbility.Compat {
        // False matches the stubbed state methods, so callers can skip both.
        override fun isSupportSportState() = false
    }
}
