/*
 * Maps device info to whether audio bonding applies: true when the device supports CONTACTS or
 * SUPPORT_BT_BOND.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import io.reactivex.rxjava3.functions.Function

internal object BondSupportMapper : Function<FcDeviceInfo, Boolean> {
    override fun apply(t: FcDeviceInfo): Boolean {
        return t.isSupportFeature(FcDeviceInfo.Feature.CONTACTS) || t.isSupportFeature(FcDeviceInfo.Feature.SUPPORT_BT_BOND)
    }
}
