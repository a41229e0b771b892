/*
 * Turns messages reported by the connected device into speech-session callbacks and AI message
 * emissions. One subscription to the connector's message stream is made when the object is built,
 * and it lasts until release disposes it. Scene requests, device commands and device-scene notices
 * go to the listener. Chat, translate and dial payloads go to SpeechMessageHandler along with the
 * shared message subject, and one type triggers a state reply through the connector. The open,
 * close and configure calls return completions that finish at once.
 */
package com.pritezo.fitcloud.sdk.internal.ability.speech

import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechAiMessage
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechSession
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.Subject

internal class DeviceSpeechController(
    val connector: FcConnectorImpl,
    val listener: SpeechController.ControllerListener,
    val messageSubject: Subject<FcSpeechAiMessage>
) : SpeechController {

    // 按设备上报的消息类型分发
    private val disposable: Disposable = connector.observeMessages().subscribe { message ->
        when (message.type) {
            102 -> {
                listener.onSceneRequest(FcSpeechSession.Scene.ASK)
            }

            // The controller passes itself, so the listener can tie the resulting session to this
            // instance; the three command types differ only in their scene.
            103 -> {
                listener.onDeviceCommand(
                    this,
                    FcSpeechSession.Scene.ASK,
                    FcSpeechSession.Source.DEVICE_CMD
                )
            }

            104 -> {
                listener.onDeviceScene(0, FcSpeechSession.Scene.ASK)
            }

            105 -> {
                listener.onDeviceCommand(
                    this,
                    FcSpeechSession.Scene.TRANSLATE,
                    FcSpeechSession.Source.DEVICE_CMD
                )
            }

            106 -> {
                listener.onDeviceScene(0, FcSpeechSession.Scene.TRANSLATE)
            }

            122 -> {
                listener.onSceneRequest(FcSpeechSession.Scene.DIAL)
            }

            118 -> {
                listener.onDeviceCommand(
                    this,
                    FcSpeechSession.Scene.DIAL,
                    FcSpeechSession.Source.DEVICE_CMD
                )
            }

            119 -> {
                listener.onDeviceScene(0, FcSpeechSession.Scene.DIAL)
            }

            100,
            116 -> {
                // Two types share each chat, translate and dial handler, and types that are not
                // listed are dropped without error.
                SpeechMessageHandler.dispatchChat(messageSubject, message)
            }

            107,
            117 -> {
                SpeechMessageHandler.dispatchTranslate(messageSubject, message)
            }

            10015 -> {
                SpeechMessageHandler.sendStateAction(connector, listener)
            }

            120,
            121 -> {
                // Dial dispatch also receives the connector, while chat and translate dispatch
                // need only the subject.
                SpeechMessageHandler.dispatchDialMessage(messageSubject, connector, message)
            }

            else -> Unit
        }
    }

    override fun open(scene: FcSpeechSession.Scene, source: FcSpeechSession.Source): Completable {
        return Completable.complete()
    }

    override fun close(scene: FcSpeechSession.Scene, reason: FcSpeechSession.Reason): Completable {
        return Completable.complete()
    }

    override fun configure(enabled: Boolean, timeoutMs: Long): Completable {
        return Completable.complete()
    }

    /**
     * After this, the listener and subject receive nothing more from this controller.
     */
    override fun release() {
        disposable.dispose()
    }
}
