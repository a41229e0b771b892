/*
 * Starts picture generation in the caller's scope, wiring the callback's failure and success
 * methods to the overseas client, then records an analytics event tagged with the request's tid.
 */
package com.daltenix.tts

import android.util.Log
import com.daltenix.ctc.base.ChatPictureRequestBody
import com.daltenix.ctc.interfaces.IChatPictureCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 文生图
 */
internal class ChatPictureSubmitTask {

    internal fun generatePicture(
        scope: CoroutineScope,
        requestBody: ChatPictureRequestBody,
        callback: IChatPictureCallback,
        reporter: AnalysisReporter
    ) {
        scope.launch {
            OverseasChatClient.getInstance().generatePicture(
                requestBody,
                callback::onFail,
                callback::onSuccess
            )

            // Reporting errors are only printed, so a failed analytics call cannot fail the
            // launched coroutine once generation has been issued.
            try {
                reporter.report(
                    mutableListOf(
                        LogUtils.buildModel("aiImageWithBodyOverseas", requestBody.tid)
                    )
                ) { Log.d("burialPoint", "aiImageWithBodyOverseas: $it") }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
