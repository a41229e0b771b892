/*
 * Wraps an FcSportAbility as a WKSportAbility by converting the integer state, taken from the
 * first element of each pair it returns, into a WKSportState. The push stream and the one-shot
 * request share that conversion, and support is reported directly by the wrapped ability.
 */
package com.pritezo.wearkit.fitcloud.ability.data

import com.pritezo.fitcloud.sdk.apis.ability.data.FcSportAbility
import com.pritezo.wearkit.apis.ability.data.WKSportAbility
import com.pritezo.wearkit.apis.model.data.WKSportState
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

internal class SportStateAbilityImpl(private val sportAbility: FcSportAbility) : WKSportAbility {

    override val compat: WKSportAbility.Compat = object : WKSportAbility.Compat {
        override fun isSupportSportState(): Boolean = sportAbility.isSupportSportState()
    }

    /**
     * Only the first component of each pair is used, and the second is discarded.
     */
    @Suppress("DEPRECATION")
    override fun observeSportState(): Observable<WKSportState> {
        return sportAbility.observeSportState().map { it.first.toSportState() }
    }

    @Suppress("DEPRECATION")
    override fun requestSportState(): Single<WKSportState> {
        return sportAbility.requestSportState().map { it.first.toSportState() }
    }

    /**
     * 1 maps to resumed and 2 to paused; every other value, including 0 and unknown codes, is
     * treated as stopped.
     */
    private fun Int.toSportState(): WKSportState {
        return when (this) {
            1 -> WKSportState.RESUMED
            2 -> WKSportState.PAUSED
            else -> WKSportState.STOPPED
        }
    }
}
