/*
 * Acts on a ws token refresh result. When the refresh succeeds with code 0, it caches a copy of
 * the key config holding the new token and expiry, then asks the client to create the session
 * again. Otherwise it reports error 10088 for the same attempt.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.data.SmartOptionModel
import com.daltenix.eyeEar.data.WSRefreshTokenResult
import com.daltenix.eyeEar.helpers.SpeechSessionClient
import com.daltenix.eyeEar.interfaces.IAbaseSmart

/**
 * token 刷新成功则把新的 wsToken 写入缓存配置并重新创建会话，否则回调失败
 */
class CreateSessionTokenCallback(
    private val tokenResult: WSRefreshTokenResult?,
    private val config: KeyResult,
    private val helper: SpeechSessionClient,
    private val attempt: Long,
    private val configCode: String?,
    private val configModel: SmartOptionModel?,
    private val map: Map<String, String>?,
    private val block: IAbaseSmart
): () -> Unit {
    override fun invoke() {
        // A null result and any non-zero code both take the failure branch.
        if (tokenResult != null && tokenResult.code == 0) {
            //更新缓存
            AppConfig.settings.get().updateKeyResult(config.copy(
                wsToken = tokenResult.data?.wsToken,
                wsExpriceTime = tokenResult.data?.wsExpriceTime
            ))
            // Runs only after the cache update, with the same attempt and arguments the action
            // received.
            helper.createSession(attempt,configCode,configModel,map,block)
        } else {
            // Code 10088 with this message tells the caller that the token refresh failed and the
            // SDK must be initialised again.
            helper.reportFailure(
                attempt, 10088,
                "更新token失败，请重新初始化"
            )
        }
    }
}
