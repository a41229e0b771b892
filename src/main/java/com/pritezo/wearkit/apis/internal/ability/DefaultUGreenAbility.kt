/*
 * Reports config and DanMu operations as unsupported: setConfig, requestConfig, addDanMu and
 * clearDanMu each return a reactive error with WKUnsupportedException, raised on subscribe rather
 * than at the call. Arguments are ignored, so any config, items list or type value fails alike.
 */
package com.pritezo.wearkit.apis.internal.ability

import com.pritezo.wearkit.apis.ability.b2b.UGreenAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.b2b.UGreenConfig
import com.pritezo.wearkit.apis.model.b2b.UGreenDanMu
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

class DefaultUGreenAbility : UGreenAbility {
    /**
     * Compat overrides nothing.
     */
    override val compat: UGreenAbility.Compat = object : UGreenAbility.Compat {
    }
    override fun setConfig(config: UGreenConfig): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun requestConfig(): Single<UGreenConfig> {
        return Single.error(WKUnsupportedException())
    }

    override fun addDanMu(items: List<UGreenDanMu>): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun clearDanMu(type: Int): Completable {
        return Completable.error(WKUnsupportedException())
    }
}
