package com.pritezo.fitcloud.sdk.internal.ability.base

import com.pritezo.fitcloud.sdk.apis.ability.base.FcBatteryAbility
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.model.settings.FcBatteryStatus
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * The battery of the watch: asked for through the settings, and reported by the watch's status
 * messages (battery changes and low battery).
 */
internal class FcControlAbilityImpl(private val connector: FcConnectorImpl) : FcBatteryAbility {

    /** The watch reports its battery when it has a battery status (feature 28). */
    override fun isSupportObserve(): Boolean = connector.featureConfig.deviceInfo.isSupportFeature(BATTERY_REPORT)

    override fun requestBattery(): Single<FcBatteryStatus> = connector.settingsFeature.requestBattery()

    override fun observeBattery(): Observable<FcBatteryStatus> = statusOf(FcMessageType.EVENT_BATTERY)

    override fun observeLowBatteryRemind(): Observable<FcBatteryStatus> = statusOf(FcMessageType.EVENT_LOW_BATTERY_REMIND)

    private fun statusOf(type: Int): Observable<FcBatteryStatus> {
        return connector.observeMessages()
            .filter { it.type == type && it.data is FcBatteryStatus }
            .map { it.data as FcBatteryStatus }
    }

    fun release() = Unit

    private companion object {
        const val BATTERY_REPORT = 28
    }
}
