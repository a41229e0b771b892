package com.daltenix.tts

import android.util.Log
import com.daltenix.ctc.base.ChatBodyRequest
import com.daltenix.ctc.base.NetChatBody
import com.daltenix.ctc.base.Text2AudioBody
import com.daltenix.ctc.interfaces.IResultCallback
import com.daltenix.ctc.interfaces.ISimpleCallback
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each request helper sends first and then records a tracking event keyed by the request id or
 * tid.
 */
class AnalysisReporter {

    @Suppress("unused")
    private fun chatThirdPartyRequest(chatBody: NetChatBody, resultCallback: IResultCallback) {
        try {
            OverseasChatClient.getInstanceLazy().sendDirectChat(
                chatBody,
                resultCallback
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // A thrown send becomes onFail with code 90000, and a null message is passed as an
            // empty string.
            resultCallback.onFail(90000, e.message ?: "")
        }
        // Tracking has its own try block, so a reporting error never reaches resultCallback. It
        // also runs after a failed send, so an attempt is logged either way.
        try {
            report(
                mutableListOf(
                    EventTracker.track(
                        "postChatThirdReq",
                        chatBody.requestId ?: ""
                    )
                )
            ) {
                Log.d("burialPoint", "chatWithBody: $it")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Suppress("unused")
    private suspend fun text2AudioRequest(
        text2AudioBody: Text2AudioBody,
        resultCallback: ISimpleCallback
    ) {
        // The boolean option is left at its default value
        SpeechRepository.getInstance().text2Audio(
            text2AudioBody,
            callback = object : (String) -> Unit {
                override fun invoke(result: String) {
                    resultCallback.onSuccess(result)
                }
            }
        )
        // An exception from text2Audio is not caught here, so it propagates and the tracking event
        // is skipped.
        try {
            report(
                mutableListOf(
                    EventTracker.track(
                        "text2Audio for baidu",
                        text2AudioBody.tid
                    )
                )
            ) {
                Log.d("burialPoint", "text2Audio: $it")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Suppress("unused")
    private suspend fun chatWithBodyCall(chatBody: NetChatBody, resultCallback: IResultCallback) {
        try {
            OverseasChatClient.getInstanceLazy().sendChat(
                chatBody,
                resultCallback
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            resultCallback.onFail(90000, e.message ?: "")
        }
        try {
            report(
                mutableListOf(
                    EventTracker.track(
                        "postChatThirdReq",
                        chatBody.requestId ?: ""
                    )
                )
            ) {
                Log.d("burialPoint", "chatWithBody: $it")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Suppress("unused")
    private suspend fun text2AudioAfterPlayRequest(
        text2AudioBody: Text2AudioBody,
        callback: (param: String) -> Unit
    ) {
        SpeechRepository.getInstance().text2AudioAfterPlay(
            text2AudioBody,
            callback
        )
        // This is reached only if text2AudioAfterPlay returns normally.
        try {
            report(
                mutableListOf(EventTracker.track("text2AudioAfterPlay for baidu", text2AudioBody.tid))
            ) {
                Log.d("burialPoint", "text2AudioAfterPlay: $it")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Suppress("unused")
    private fun chatBodyRequestCall(
        scope: CoroutineScope,
        reqBody: ChatBodyRequest,
        callback: ISimpleCallback
    ) {
        // The result is handed back on the main thread
        ChatBodyRepository.getInstance().requestChatBody(
            reqBody,
            object : (String) -> Unit {
                override fun invoke(result: String) {
                    // If scope is already cancelled, the launch does not run and callback never
                    // receives the result.
                    scope.launch(Dispatchers.Main) {
                        callback.onSuccess(result)
                    }
                }
            }
        )
    }

    @Suppress("unused")
    private fun text2AudioOverseasRequest(
        text2AudioBody: Text2AudioBody,
        callback: (param: String) -> Unit
    ) {
        val audio2TextClient = Audio2TextClient.getInstance()
        audio2TextClient.convert(text2AudioBody.lan, text2AudioBody.tex,callback )
        try {
            report(
                mutableListOf(
                    EventTracker.track(
                        "text2AudioAfterPlayOverseas",
                        text2AudioBody.tid
                    )
                )
            ) {
                Log.d("burialPoint", "text2AudioAfterPlayOverseas: $it")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The whole list becomes one JSON array, so an empty list yields "[]".
     */
    private fun listToJsonCall(callback: (param: String) -> Unit, list: List<Any?>) {
        val gson = Gson()
        callback.invoke(gson.toJson(list))
    }
}
