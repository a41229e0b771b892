/*
 * Adapts the SJUniWatch battery queries to WKBattery. requestBattery maps the one-shot battery
 * info, and observeBatteryChange maps each pushed update, both through toWkBattery.
 */
package com.pritezo.wearkit.shenju.ability.base

import com.base.sdk.entity.data.WmBatteryInfo
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.apis.ability.base.WKBatteryAbility
import com.pritezo.wearkit.apis.model.WKBattery

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

class BatteryAbilityImpl(
    private val rawSDK: SJUniWatch
) : WKBatteryAbility {

    override fun requestBattery(): Single<WKBattery> {
        return rawSDK.batteryInfo.map { toWkBattery(it) }
    }

    override fun observeBatteryChange(): Observable<WKBattery> {
        return rawSDK.observeBatteryChange.map { toWkBattery(it) }
    }

    /**
     * Copies the charging flag first, then the current value, into WKBattery.
     */
    private fun toWkBattery(sdkBatteryInfo: WmBatteryInfo): WKBattery {
        return WKBattery(
            sdkBatteryInfo.isCharge,
            sdkBatteryInfo.currValue
        )
    }

}
