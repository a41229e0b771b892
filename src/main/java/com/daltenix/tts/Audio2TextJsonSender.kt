/*
 * Sends an Audio2TextBody through the SpeechRepository singleton and passes each reply to
 * callback.onSuccess. Once sendAudioJson returns, it reports one analysis model tagged with the
 * body's tid to the reporter.
 */
package com.daltenix.tts

import android.util.Log
import com.daltenix.ctc.base.AnalysisModel
import com.daltenix.ctc.base.Audio2TextBody
import com.daltenix.ctc.interfaces.ISimpleCallback

/**
 * 发送音频转文本请求（基于 JSON）。
 *
 * 功能说明：
 * - 发送 Audio2TextBody 到底层仓库，由仓库执行请求并回调。
 * - 在获得响应后进行埋点：若发生异常，仅打印堆栈，不影响主流程。
 */
suspend fun sendAudio2TextJson(
    body: Audio2TextBody,
    reporter: AnalysisReporter,
    callback: ISimpleCallback
) {
    SpeechRepository.getInstance().sendAudioJson(body) {
        callback.onSuccess(it);
    };

    // Exceptions while building or submitting the report are caught and printed, so they never
    // reach the caller.
    try {
        val models = mutableListOf<AnalysisModel>();
        models.add(LogUtils.buildModel("audio2TextJson for baidu", body.tid));
        reporter.report(models){
            Log.d("burialPoint", "audio2TextJson: $it");
        };
    }catch (e:Exception){
        e.printStackTrace()
    }
}
