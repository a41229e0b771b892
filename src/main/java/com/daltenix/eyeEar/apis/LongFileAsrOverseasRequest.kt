/*
 * Starts a long audio file transcription through NetHelper and sends results and failures straight
 * to the caller's callbacks.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.AsrSilkyModel
import com.daltenix.eyeEar.helpers.NetHelper

suspend fun longFileAsrOverseasRequest(
    asrModel: AsrSilkyModel?,
    targetLanguage: String?,
    filePath: String,
    maxSpeakers: Int,
    qid: String,
    onResult: (String) -> Unit,
    onFail: (String, Int) -> Unit,
) {
    // maxSpeakers is passed as speaker and qid as requestId.
    NetHelper.get().transcribeLongAudio(
        model = asrModel,
        toLang = targetLanguage,
        filePath = filePath,
        speaker = maxSpeakers,
        requestId = qid,
        onSuccess = onResult,
        onFail = onFail,
    )
}
