/*
 * Runs the V2 photo translation and reports exactly one outcome: onSuccess with the data, or
 * onError with a message.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.PhotoTranslateData
import com.daltenix.eyeEar.data.PhotoTranslateResult
import com.daltenix.eyeEar.data.RecognitionImageBodyV2
import com.daltenix.eyeEar.helpers.HoinetHelper

suspend fun translateImageV2Call(
    normalizedBody: RecognitionImageBodyV2,
    onError: (String) -> Unit,
    onSuccess: (PhotoTranslateData) -> Unit
) {
    val result: PhotoTranslateResult? = HoinetHelper.get().photoTranslate(normalizedBody)
    if (result == null) {
        // No response at all: network failure or missing parameters
        onError("图片翻译失败：网络异常或参数缺失")
    } else if (result.success && result.data != null) {
        onSuccess(result.data)
    } else {
        // Uses the server message when there is one; otherwise builds a fallback message that
        // includes the result code.
        onError(result.message ?: "图片翻译失败（code=" + result.code + "）")
    }
}
