/*
 * Routes each speech AI message by its type code to the translate, ask or dial flow manager or to
 * DeviceManager; unlisted types are ignored, and any throwable is logged with the type so the
 * subscription keeps running.
 */
package com.pritezo.aibuds

import com.pritezo.aibuds.ai.shouldRouteTranslatePlayerStateToTranslate
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiMessage
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.apis.model.speech.WKTranslatePlayerState

import io.reactivex.rxjava3.functions.Consumer

import timber.log.Timber

internal object SpeechAiMessageConsumer : Consumer<WKSpeechAiMessage> {
    override fun accept(message: WKSpeechAiMessage) {
        try {
            when (message.type) {
                // Translate player state
                302 -> {
                    val playerState = message.data as? WKTranslatePlayerState
                    val translateFlowManager = MyApplication.aiKitManager.translateFlowManager
                    // Player state goes to translation only when the payload has the right type
                    // and the helper allows it from the translate running and playback flags.
                    if (
                        playerState != null &&
                        shouldRouteTranslatePlayerStateToTranslate(
                            translateRunning = translateFlowManager.isRunning,
                            translatePlaybackActive = translateFlowManager.isPlaybackActive,
                        )
                    ) {
                        translateFlowManager.onPlayerState(playerState)
                    } else {
                        // Otherwise the whole message, including a payload of the wrong type,
                        // falls back to the ask flow.
                        MyApplication.aiKitManager.askFlowManager.onAskMessage(message)
                    }
                }

                // Speech scene exit
                10001 -> {
                    // A payload that is not a Scene is passed on as null.
                    DeviceManager.handleSpeechSceneExit(message.data as? WKSpeechSession.Scene)
                }

                501,
                502 -> {
                    MyApplication.aiKitManager.dialFlowManager.onDialMessage(message)
                }

                601,
                602 -> {
                    MyApplication.aiKitManager.askFlowManager.onAskMessage(message)
                }
            }
        } catch (t: Throwable) {
            Timber.w(
                t, "speech ai message handle failed: type=%s",
                message.type
            )
        }
    }
}
