/*
 * Wraps any suspending request so that its result or thrown error reaches a callback instead of
 * propagating.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.helpers.ImageGenerationFailure

suspend fun <T> launchImageGenerationRequest(
    request: suspend () -> T,
    onSuccess: (T) -> Unit,
    onError: (String, Int) -> Unit,
) {
    runCatching { request() }
        .onSuccess(onSuccess)
        .onFailure { throwable ->
            val failure = throwable as? ImageGenerationFailure
            // A throwable that is not an ImageGenerationFailure gets code -1, and a null message
            // uses a fixed fallback text.
            onError(
                throwable.message ?: "图片生成服务请求失败",
                failure?.code ?: -1,
            )
        }
}
