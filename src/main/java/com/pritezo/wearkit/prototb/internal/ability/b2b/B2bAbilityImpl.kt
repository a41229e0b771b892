/*
 * Supplies the B2b abilities for this protocol: the HSD and Titan abilities are created from the
 * given connector, while the UGreen ability is a stub whose every request fails with
 * WKUnsupportedException.
 */
package com.pritezo.wearkit.prototb.internal.ability.b2b

import com.pritezo.wearkit.apis.ability.b2b.B2b
import com.pritezo.wearkit.apis.ability.b2b.HsdAbility
import com.pritezo.wearkit.apis.ability.b2b.TitanAbility
import com.pritezo.wearkit.apis.ability.b2b.UGreenAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.b2b.UGreenConfig
import com.pritezo.wearkit.apis.model.b2b.UGreenDanMu
import com.pritezo.wearkit.prototb.internal.PbConnector
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

/**
 * The abilities are built once here and share the same connector.
 */
internal class B2bAbilityImpl(connector: PbConnector) : B2b {
    override val hsdAbility: HsdAbility = HsdAbilityPbImpl(connector)
    override val titanAbility: TitanAbility = TitanAbilityImpl(connector)

    /** These devices have no UGreen functions. */
    override val ugreenAbility: UGreenAbility = object : UGreenAbility {
        // The compat object overrides nothing, so it relies entirely on what UGreenAbility.Compat
        // declares.
        override val compat: UGreenAbility.Compat = object : UGreenAbility.Compat {}
        // The error reaches the subscriber through the returned Single rather than being thrown at
        // call time, and the same holds for the three methods below.
        override fun requestConfig(): Single<UGreenConfig> = Single.error(WKUnsupportedException())
        override fun setConfig(config: UGreenConfig): Completable = Completable.error(WKUnsupportedException())
        override fun addDanMu(message: List<UGreenDanMu>): Completable = Completable.error(WKUnsupportedException())
        override fun clearDanMu(index: Int): Completable = Completable.error(WKUnsupportedException())
    }
}
