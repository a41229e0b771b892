/*
 * Adapts the SDK battery ability to the WK battery interface. The change stream and the one-shot
 * request both pass each SDK status through one converter, so they report charging state and
 * percentage in the same shape.
 */
package com.pritezo.wearkit.fitcloud.ability.base

import com.pritezo.fitcloud.sdk.apis.ability.base.FcBatteryAbility
import com.pritezo.fitcloud.sdk.v2.model.settings.FcBatteryStatus
import com.pritezo.wearkit.apis.ability.base.WKBatteryAbility
import com.pritezo.wearkit.apis.model.WKBattery

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

class BatteryAbilityAdapter(private val ability: FcBatteryAbility) : WKBatteryAbility {

    override fun observeBatteryChange(): Observable<WKBattery> {

        return ability.observeBattery().map(this::convertBattery)
    }

    override fun requestBattery(): Single<WKBattery> {

        return ability.requestBattery().map(this::convertBattery)

    }

    private fun convertBattery(status: FcBatteryStatus): WKBattery {

        return WKBattery(status.isCharging, status.percentage)

    }


}
