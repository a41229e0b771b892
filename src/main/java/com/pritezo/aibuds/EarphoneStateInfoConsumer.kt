/*
 * Answers a Flutter call with the earphones' state as a JSON string: each earbud's connection,
 * in-case, charging and battery values are copied into EarphoneStateInfo and serialized with the
 * shared Gson instance.
 */
package com.pritezo.aibuds

import com.pritezo.aibuds.model.EarphoneStateInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcEarphoneInfo

import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.functions.Consumer

internal class EarphoneStateInfoConsumer(private val result: MethodChannel.Result) : Consumer<FcEarphoneInfo> {
    override fun accept(it: FcEarphoneInfo) {
        // The charging flags are read before building the model; all eight values come straight
        // from the SDK object without conversion.
        val leftCharging = it.isLeftEarphoneCharging
        val rightCharging = it.isRightEarphoneCharging
        result.success(
            DeviceManager.gson.toJson(
                EarphoneStateInfo(
                    isLeftEarphoneConnected = it.isLeftEarphoneConnected,
                    isRightEarphoneConnected = it.isRightEarphoneConnected,
                    isLeftEarphoneInCase = it.isLeftEarphoneInCase,
                    isRightEarphoneInCase = it.isRightEarphoneInCase,
                    isLeftEarphoneCharging = leftCharging,
                    isRightEarphoneCharging = rightCharging,
                    leftEarphoneBatteryLevel = it.leftEarphoneBatteryLevel,
                    rightEarphoneBatteryLevel = it.rightEarphoneBatteryLevel,
                )
            )
        )
    }
}
