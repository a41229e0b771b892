/*
 * Holds one long-lived subscription to the connector's message stream. The subscription starts
 * when the object is constructed and stops only when release is called. Chat, translate and dial
 * messages are forwarded to SpeechMessageHandler, while session state messages are decoded into
 * listener callbacks for start, open, end and audio pause. Opening and closing a session send a
 * state triple on command 111 with a 112 packet as the expected response, and that response is
 * parsed back into a triple. Open also checks that the device echoed the requested source and
 * scene, and fails with FcSpeechSession.Exception otherwise.
 */
package com.pritezo.fitcloud.sdk.internal.ability.speech

import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.sendNoResponse
import com.pritezo.fitcloud.sdk.internal.sendSingleResponse
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechAiMessage
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechSession
import com.pritezo.fitcloud.sdk.v2.features.ByteTriple
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.subjects.Subject

/**
 * 语音会话状态通道：订阅设备消息并分发到各场景处理与监听器，收发会话状态动作。
 */
internal class SpeechSessionImpl(
    private val connector: FcConnectorImpl,
    private val listener: SpeechController.ControllerListener,
    private val messageSubject: Subject<FcSpeechAiMessage>,
) : SpeechController {

    /**
     * As a property initializer, the subscription begins as soon as the instance exists, so
     * listener callbacks can fire before open is ever called.
     */
    private val disposable: Disposable = connector.observeMessages()
        .subscribe { message ->
            when (message.type) {
                FcMessageType.CHAT_RECORD_SPLIT,
                FcMessageType.SWITCH_AI_CHAT_MODEL_MESSAGE,
                -> SpeechMessageHandler.dispatchChat(messageSubject, message)
                FcMessageType.TRANSLATE_LANG_SET,
                FcMessageType.TRANSFER_PLAYER_CONTROLLER_MESSAGE,
                -> SpeechMessageHandler.dispatchTranslate(messageSubject, message)
                FcMessageType.EARPHONE_AI_CHAT_STATE -> {
                    // Payloads that are not a ByteTriple are ignored. The first field is the
                    // state, the second is the scene value, and the third feeds toStateCode.
                    val action = message.data as? ByteTriple ?: return@subscribe
                    // 255 ends the session and 0 starts it. For these two cases sceneOf can yield
                    // null, and the null is passed to the listener as is. Values 1 to 3 are source
                    // values: onSessionOpen gets both the scene and the source, and is skipped
                    // when the scene is unknown.
                    when (action.first) {
                        255 -> {
                            listener.onSessionEnd(sceneOf(action))
                        }
                        0 -> {
                            // The strict mapping keeps a third field of 0 as code 0.
                            listener.onSessionStart(toStateCode(action, true), sceneOf(action))
                        }
                        1, 2, 3 -> {
                            sceneOf(action)?.let { scene ->
                                SpeechMessageHandler.intToSource(action.first)?.let { source ->
                                    listener.onSessionOpen(this, scene, source)
                                }
                            }
                        }
                    }
                }

                FcMessageType.REQUEST_APP_AI_AUDIO_STATE -> {
                    SpeechMessageHandler.sendStateAction(connector, listener)
                }
                FcMessageType.RECORD_PAUSE -> (message.data as? Boolean)?.let {
                    listener.onAudioState(it)
                }
                FcMessageType.SPEECH_AIGC_TEXT_RESULT, FcMessageType.SPEECH_AIGC_USE_IMAGE -> {
                    SpeechMessageHandler.dispatchDialMessage(
                        messageSubject,
                        connector,
                        message
                    )
                }
                FcMessageType.SPEECH_AIGC_NOT_USE_IMAGE -> {
                    listener.onSessionEnd(FcSpeechSession.Scene.DIAL)
                }
            }
        }

    /**
     * Example: open(TRANSLATE, PHONE_MIC) sends first=3 with TRANSLATE's value. A reply with
     * first=0 and third=1 fails with code 1, and a reply with a matching first but a different
     * scene fails with 252.
     */
    override fun open(scene: FcSpeechSession.Scene, source: FcSpeechSession.Source): Completable {
        val sourceInt = SpeechMessageHandler.sourceToInt(source)
        return exchangeState(ByteTriple(sourceInt, scene.value))
            .map(StateCheckMapper(sourceInt, this, scene)).ignoreElement()
    }

    /**
     * Sends first=0 with the scene and reason values; the reply is awaited but its content is not
     * checked.
     */
    override fun close(
        scene: FcSpeechSession.Scene,
        reason: FcSpeechSession.Reason,
    ): Completable = exchangeState(ByteTriple(0, scene.value, reason.value)).ignoreElement()

    /**
     * Enabled is written as 0 and disabled as 1, followed by four timeout bytes. The timeout is
     * clamped to the unsigned 32-bit range, and toInt then keeps the low 32 bits. So 4294967295
     * becomes -1 and encodes as four 0xFF bytes, and any negative input becomes 0.
     */
    override fun configure(enabled: Boolean, silentTimeout: Long): Completable {
        val timeoutBytes = BytesUtil.int2Bytes(silentTimeout.coerceIn(0, 0xFFFFFFFFL).toInt(), true)
        val params = byteArrayOf(
            (if (enabled) 0 else 1).toByte(), timeoutBytes[0], timeoutBytes[1],
            timeoutBytes[2], timeoutBytes[3],
        )
        return sendNoResponse(
            connector,
            FcProtocolPacket(
                8,
                0xBB.toByte(),
                params,
            ),
        )
    }

    override fun release() = disposable.dispose()

    /**
     * Command 111 carries the triple, and the 112 packet is passed as the expected response. The
     * response's keyData is parsed back into a triple by StateActionParser.
     */
    private fun exchangeState(action: ByteTriple): Single<ByteTriple> = sendSingleResponse(
        connector,
        FcProtocolPacket(
            8,
            111,
            action.toBytes(),
        ),
        FcProtocolPacket(8, 112),
    )
        .map { StateActionParser.apply(it) }


    object StateActionParser : Function<FcProtocolPacket, ByteTriple> {
        override fun apply(packet: FcProtocolPacket): ByteTriple =
            ByteTriple.parse(packet.keyData)
    }

    /**
     * Used only by open. The state check runs before the scene check, so a reply that is wrong in
     * both reports the state error.
     */
    class StateCheckMapper(
        private val expectedState: Int,
        private val session: SpeechSessionImpl,
        private val scene: FcSpeechSession.Scene,
    ) : Function<ByteTriple, Unit> {
        override fun apply(action: ByteTriple) {
            if (action.first != expectedState) {
                throw FcSpeechSession.Exception(
                    session.toStateCode(action, false),
                    "state error, expect $expectedState, but ${action.first}",
                )
            }
            if (action.second != scene.value) {
                throw FcSpeechSession.Exception(
                    252,
                    "scene error, except ${scene.value}, but ${action.second}",
                )
            }
        }
    }

    /**
     * Returns null when no scene entry has the given value.
     */
    private fun sceneOf(action: ByteTriple): FcSpeechSession.Scene? =
        FcSpeechSession.Scene.entries.firstOrNull { it.value == action.second }

    // 0 只在 strict 时保留为 0，其余未知值一律按 255 处理
    private fun toStateCode(action: ByteTriple, strict: Boolean): Int = when (action.third) {
        // Example: third=0 gives code 0 when a session starts, but 255 when open fails.
        0 -> if (strict) 0 else 255
        1 -> 1
        2 -> 2
        else -> 255
    }
}
