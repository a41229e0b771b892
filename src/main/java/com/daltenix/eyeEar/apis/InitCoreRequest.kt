/*
 * Initializes EyeEarCore for an account and stores a configured delay before reporting success,
 * while failures pass straight to onError.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.cores.EyeEarCore
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.utils.DelayUtils

suspend fun initCoreRequest(
    body: InitBody,
    authUserId: String,
    onError: (String) -> Unit,
    onSuccess: (Int) -> Unit,
) {
    // DelayUtils is updated before onSuccess runs, and a missing uSpace gives 10 * 1000L = 10000.
    EyeEarCore.get().init(
        info = body,
        account = authUserId,
        failure = onError,
        success = {
            // Configured uSpace (default 10) is applied in milliseconds before reporting success.
            val delay = AppConfig.get().currentConfig().uSpace ?: 10
            DelayUtils.setDelayMillis(delay * 1000L)
            onSuccess(it)
        },
    )
}
