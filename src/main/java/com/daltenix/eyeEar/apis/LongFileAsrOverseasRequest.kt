package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.AsrSilkyModel
import com.daltenix.eyeEar.helpers.NetHelper

/**
 * Every argument, including both callbacks, goes unchanged to NetHelper.transcribeLongAudio. No
 * validation or error handling is added here.
 */
suspend fun longFileAsrOverseasRequest(
    asrModel: AsrSilkyModel,
    targetLanguage: String,
    filePath: String,
    finalMaxSpeakers: Int,
    targetQid: String,
    onResult: (String) -> Unit,
    onError: (String, Int?) -> Unit,
) {
    NetHelper.get().transcribeLongAudio(
        asrModel = asrModel,
        targetLanguage = targetLanguage,
        filePath = filePath,
        finalMaxSpeakers = finalMaxSpeakers,
        targetQid = targetQid,
        onResult = onResult,
        onError = onError,
    )
}
