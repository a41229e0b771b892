/*
 * Sends an Audio2TextBodyRaw through the SpeechRepository singleton and passes each reply to
 * callback.onSuccess. Once sendAudioRaw returns, it reports one analysis model tagged with the raw
 * body's tid to the reporter.
 */
package com.daltenix.tts

import android.util.Log
import com.daltenix.ctc.base.AnalysisModel
import com.daltenix.ctc.base.Audio2TextBodyRaw
import com.daltenix.ctc.interfaces.ISimpleCallback

/**
 * 发送音频转文本请求（基于原始数据）。
 *
 * 功能说明：
 * - 将 Audio2TextBodyRaw 发送到仓库层，由仓库执行请求并回调结果。
 * - 在回调之后进行埋点：若发生异常，仅打印堆栈，不影响主流程。
 */
suspend fun sendAudio2TextRaw(
    raw: Audio2TextBodyRaw,
    reporter: AnalysisReporter,
    callback: ISimpleCallback
) {
    SpeechRepository.getInstance().sendAudioRaw(raw) {
        callback.onSuccess(it);
    };

    // Exceptions while building or submitting the report are caught and printed, so they never
    // reach the caller.
    try {
        val models = mutableListOf<AnalysisModel>();
        models.add(LogUtils.buildModel("audio2TextRaw for baidu", raw.tid));
        reporter.report(models){
            Log.d("burialPoint", "audio2TextRaw: $it");
        };
    }catch (e:Exception){
        e.printStackTrace()
    }
}
