package com.pritezo.wearkit.apis.ability.special

import com.pritezo.wearkit.base.utils.FixedHashMap
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

/** The business cards (QR codes by key) on the device. */
interface WKBusinessCardAbility {

    val compat: Compat

    interface Compat {
        val isSupport: Boolean
    }

    fun request(): Single<FixedHashMap<String, String>>
    fun set(map: FixedHashMap<String, String>): Completable
}
