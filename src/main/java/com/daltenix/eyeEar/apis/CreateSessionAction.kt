/*
 * Refreshes the websocket token for one session attempt, then builds a CreateSessionTokenCallback
 * from the refresh result and the original session arguments. The callback is handed to
 * helper.runIfCurrent together with the same attempt number.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.data.SmartOptionModel
import com.daltenix.eyeEar.helpers.NetHelper
import com.daltenix.eyeEar.helpers.SpeechSessionClient
import com.daltenix.eyeEar.interfaces.IAbaseSmart

//刷新 wsToken 后交给 CreateSessionTokenCallback 处理结果
class CreateSessionAction(
    private val config: KeyResult,
    private val helper: SpeechSessionClient,
    private val attempt: Long,
    private val configCode: String?,
    private val configModel: SmartOptionModel?,
    private val map: Map<String, String>?,
    private val block: IAbaseSmart,
) {
    suspend operator fun invoke() {
        val refreshType = config.wsRefreshType
        // A null wsRefreshType is sent as 0L, so the refresh call always receives a value.
        val tokenResult = NetHelper.get().refreshWsType(refreshType?:0L)

        // The callback is not run here; runIfCurrent receives it along with attempt.
        helper.runIfCurrent(attempt, CreateSessionTokenCallback(tokenResult,config,helper,attempt, configCode, configModel, map, block))

    }

}
