/*
 * Refreshes the websocket token for a smart session attempt. On success it saves the new token and
 * connects; otherwise it fails the attempt.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.data.SmartOptionModel
import com.daltenix.eyeEar.helpers.NetHelper
import com.daltenix.eyeEar.helpers.SmartSessionManager
import com.daltenix.eyeEar.interfaces.IAbaseSmart

suspend fun createLLMSession(
    config: KeyResult,
    helper: SmartSessionManager,
    attempt: Long,
    configCode: String?,
    configModel: SmartOptionModel?,
    map: Map<String, String>?,
    block: IAbaseSmart
) {
    // A missing refresh type is sent as 0.
    val refreshWsInfo = NetHelper.get().refreshWsType(config.wsRefreshType ?: 0L)
    // The refresh result is handled inside a block that helper.runIfCurrent receives together with
    // this attempt number.
    helper.runIfCurrent(attempt) {
        // A null response, or any code other than 0, fails the attempt with code 10088.
        if (refreshWsInfo?.code == 0) {
            // The saved config is a copy of the input with only the token and its expiry replaced;
            // both become null if the response has no data.
            AppConfig.settings.saveConfig(
                config.copy(
                    wsToken = refreshWsInfo.data?.wsToken,
                    wsExpriceTime = refreshWsInfo.data?.wsExpriceTime
                )
            )
            helper.connectSession(
                attempt,
                configCode,
                configModel,
                map,
                block
            )
        } else {
            helper.failSession(attempt, 10088, "更新token失败，请重新初始化")
        }
    }
}
