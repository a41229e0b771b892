/*
 * Declares a two-way channel for third-party data with the device: one call sends an
 * FcThirdPartyData, and the other streams incoming changes.
 */
package com.pritezo.fitcloud.sdk.apis.ability.base

import com.pritezo.fitcloud.sdk.model.FcThirdPartyData
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

interface FcDeviceAbility {

    /**
     * 发送开放数据
     */
    fun sendThirdPartyData(data: FcThirdPartyData): Completable

    /**
     * 第三方数据变更
     */
    fun observeThirdPartyData(): Observable<FcThirdPartyData>

}
