package com.pritezo.wearkit.apis.ability.special

import com.pritezo.wearkit.base.utils.FixedHashMap
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

/** The payment QR codes (by key) on the device. */
interface WKPaymentCodeAbility {

    val compat: Compat

    interface Compat {
        fun isSupport(): Boolean
    }

    fun request(): Single<FixedHashMap<String, String>>
    fun set(map: FixedHashMap<String, String>): Completable
}
