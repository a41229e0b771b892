/*
 * Converts the SDK earphone report into a JSON string. It copies the connection, in-case, charging
 * and battery fields for both sides into EarphoneStateInfo, then serializes that with
 * DeviceManager's Gson.
 */
package com.pritezo.aibuds

import com.pritezo.aibuds.model.EarphoneStateInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcEarphoneInfo
import io.reactivex.rxjava3.functions.Function

internal object DeviceManagerEarphoneStateMapper : Function<FcEarphoneInfo, String> {
    override fun apply(it: FcEarphoneInfo): String {
        // The arguments are positional, so their order must match the EarphoneStateInfo
        // constructor.
        var state = EarphoneStateInfo(
            it.isLeftEarphoneConnected,
            it.isRightEarphoneConnected,
            it.isLeftEarphoneInCase,
            it.isRightEarphoneInCase,
            it.isLeftEarphoneCharging,
            it.isRightEarphoneCharging,
            it.leftEarphoneBatteryLevel,
            it.rightEarphoneBatteryLevel
        )
        return DeviceManager.gson.toJson(state)
    }
}
