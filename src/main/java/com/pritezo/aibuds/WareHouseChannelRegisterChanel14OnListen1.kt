/*
 * Error handler for the earphone state stream. It logs the error and, rather than passing it on,
 * sends Flutter a JSON-encoded state with both earphones disconnected, out of the case, not
 * charging and at battery level 0.
 */
package com.pritezo.aibuds

import com.pritezo.aibuds.model.EarphoneStateInfo
import io.flutter.plugin.common.EventChannel
import io.reactivex.rxjava3.functions.Consumer
import timber.log.Timber

class WareHouseChannelRegisterChanel14OnListen1  (private val events: EventChannel.EventSink?, private val warehouseChannel: WareHouseChannel):Consumer<Throwable>{
    override fun accept(it: Throwable) {
        Timber.tag("earphoneStateInfoChannel").i("observeEarphoneStateInfo onError, 发送断连状态: " + it.message)
        val stateInfo = EarphoneStateInfo(
            isLeftEarphoneConnected = false,
            isRightEarphoneConnected = false,
            isLeftEarphoneInCase = false,
            isRightEarphoneInCase = false,
            isLeftEarphoneCharging = false,
            isRightEarphoneCharging = false,
            leftEarphoneBatteryLevel = 0,
            rightEarphoneBatteryLevel = 0
        )
        // 转换为JSON字符串
        val json = warehouseChannel.gson.toJson(stateInfo)
        // The state is serialized with the channel's shared gson. When the sink is null, only the
        // log line remains.
        events?.success(json)

    }

}
