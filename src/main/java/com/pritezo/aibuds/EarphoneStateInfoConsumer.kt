package com.pritezo.aibuds

import com.pritezo.aibuds.model.EarphoneStateInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcEarphoneInfo

import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.functions.Consumer

/**
 * Replies with a JSON string, not a map.
 */
internal class EarphoneStateInfoConsumer(private val result: MethodChannel.Result) : Consumer<FcEarphoneInfo> {
    override fun accept(it: FcEarphoneInfo) {
        val leftCharging = it.isLeftEarphoneCharging
        val rightCharging = it.isRightEarphoneCharging
        // The battery levels are renamed to leftRemainPower and rightRemainPower in the JSON.
        result.success(
            DeviceManager.gson.toJson(
                EarphoneStateInfo(
                    isLeftConnected = it.isLeftEarphoneConnected,
                    isRightConnected = it.isRightEarphoneConnected,
                    isLeftInCase = it.isLeftEarphoneInCase,
                    isRightInCase = it.isRightEarphoneInCase,
                    isLeftCharging = leftCharging,
                    isRightCharging = rightCharging,
                    leftRemainPower = it.leftEarphoneBatteryLevel,
                    rightRemainPower = it.rightEarphoneBatteryLevel,
                )
            )
        )
    }
}
