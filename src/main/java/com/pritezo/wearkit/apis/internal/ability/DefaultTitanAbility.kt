/*
 * Reports QR code exchange as unsupported: setQrCode and requestQrCode each return a reactive
 * error carrying WKUnsupportedException, raised on subscribe, and the map passed in is never read.
 */
package com.pritezo.wearkit.apis.internal.ability

import com.pritezo.wearkit.apis.ability.b2b.TitanAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.base.utils.FixedHashMap
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

class DefaultTitanAbility : TitanAbility {

    override fun setQrCode(map: FixedHashMap<String, String>): Completable {
        return Completable.error(WKUnsupportedException())
    }

    /**
     * The Single emits no map and ends in error.
     */
    override fun requestQrCode(): Single<FixedHashMap<String, String>> {
        return Single.error(WKUnsupportedException())
    }

    override val compat: TitanAbility.Compat = object : TitanAbility.Compat {
    }
}
