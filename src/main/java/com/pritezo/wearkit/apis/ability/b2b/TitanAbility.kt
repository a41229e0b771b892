/*
 * Reads and writes a map of QR-code strings on the device; the compat flag defaults to no support.
 */
package com.pritezo.wearkit.apis.ability.b2b

import com.pritezo.wearkit.base.utils.FixedHashMap
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface TitanAbility {

    val compat: Compat

    interface Compat {
        val isSupportQrCode: Boolean get() = false
    }

    fun requestQrCode(): Single<FixedHashMap<String, String>>
    fun setQrCode(qrCodeMap: FixedHashMap<String, String>): Completable
}
