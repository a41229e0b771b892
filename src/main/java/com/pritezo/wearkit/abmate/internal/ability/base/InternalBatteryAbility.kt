package com.pritezo.wearkit.abmate.internal.ability.base

import com.pritezo.wearkit.apis.ability.base.WKBatteryAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.WKBattery
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * The battery is not offered through this ability: a request fails with
 * [WKUnsupportedException], and no change is ever reported.
 */
class InternalBatteryAbility : WKBatteryAbility {

    override fun requestBattery(): Single<WKBattery> {
        return Single.error(WKUnsupportedException())
    }

    override fun observeBatteryChange(): Observable<WKBattery> {
        return Observable.never()
    }
}
