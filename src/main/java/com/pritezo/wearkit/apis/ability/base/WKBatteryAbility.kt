/*
 * Gives the device's battery on request, or as a stream of changes.
 */
package com.pritezo.wearkit.apis.ability.base

import com.pritezo.wearkit.apis.model.WKBattery
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

interface WKBatteryAbility {

    fun requestBattery(): Single<WKBattery>

    fun observeBatteryChange(): Observable<WKBattery>
}
