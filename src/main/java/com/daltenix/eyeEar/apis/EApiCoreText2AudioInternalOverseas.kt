/*
 * Streams text-to-speech audio through the callbacks, then reports a tracking event tagged with
 * the request's tid.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.Text2AudioSilkyBody
import com.daltenix.eyeEar.exts.createAnalysisModel
import com.daltenix.eyeEar.helpers.NetHelper
import com.daltenix.eyeEar.helpers.SpeechTranslationHelper

suspend fun text2AudioInternalOverseas(body: Text2AudioSilkyBody, onByteResult: (ByteArray) -> Unit, onFinish: (Boolean) -> Unit) {
    // A missing config falls back to empty language and voice strings.
    SpeechTranslationHelper.get().startText2SpeechStream(body.config?.language ?: "", body.text, onByteResult, onFinish, body.config?.vcn ?: "")
    // Exceptions from reporting are printed rather than rethrown, so they do not reach the caller.
    try {
        // 上报埋点行为日志
        NetHelper.get().reportTrackingEvents(listOf(createAnalysisModel("text2AudioInternalOverseas", body.tid)))
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
