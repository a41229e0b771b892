package com.pritezo.wearkit.apis.ability.data

import com.pritezo.wearkit.apis.model.data.WKSportState
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

interface WKSportAbility {

    val compat: Compat

    interface Compat {
        /** Whether the device tells its sport state (started, paused, stopped). */
        fun isSupportSportState(): Boolean
    }

    fun observeSportState(): Observable<WKSportState>
    fun requestSportState(): Single<WKSportState>
}
