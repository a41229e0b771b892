/*
 * Declares how battery status is read from the device: a one-shot request, a stream of updates,
 * and a separate stream for low-battery alerts.
 */
package com.pritezo.fitcloud.sdk.apis.ability.base

import com.pritezo.fitcloud.sdk.v2.model.settings.FcBatteryStatus
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

interface FcBatteryAbility {

    fun isSupportObserve(): Boolean

    fun requestBattery(): Single<FcBatteryStatus>

    fun observeBattery(): Observable<FcBatteryStatus>

    /**
     * 监听低电量消息
     */
    fun observeLowBatteryRemind(): Observable<FcBatteryStatus>

}
