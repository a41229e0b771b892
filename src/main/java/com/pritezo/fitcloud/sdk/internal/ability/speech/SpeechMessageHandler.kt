/*
 * Routes device messages for the chat, translate and dial scenes. Each dispatch method matches the
 * message type, checks the payload, updates shared state held by the translate, record and dial
 * abilities, and then pushes a FcSpeechAiMessage into the caller's subject. Malformed payloads are
 * dropped, and bad language settings and bad dial sizes are logged. The object also converts
 * session sources to and from their wire integers. It answers the device's request for the app
 * audio state by sending a packet built from the listener's current state action, without waiting
 * for a reply.
 */
package com.pritezo.fitcloud.sdk.internal.ability.speech

import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.sendNoResponse
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechAiMessage
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechSession
import com.pritezo.fitcloud.sdk.model.speech.FcTranslateLang
import com.pritezo.fitcloud.sdk.model.speech.FcTranslatePlayerState
import com.pritezo.fitcloud.sdk.v2.features.ByteTriple
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.subjects.Subject
import timber.log.Timber

/**
 * 语音 AI 各场景（对话/翻译/表盘）的设备消息分发：改写各 ability 状态并转交 Subject。
 */
internal object SpeechMessageHandler {

    /**
     * Shared singleton error handler for the audio state reply; a failed send is only logged, and
     * nothing is re-sent.
     */
    private object AudioStateErrorConsumer : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            Timber.tag("Fc#SpeechAbility").w(error, "Reply APP audio state failed")
        }
    }

    /** 对话（Chat）场景消息处理（AI 启动 + 大模型类型）。 */
    fun dispatchChat(messageSubject: Subject<FcSpeechAiMessage>, message: FcMessageInfo) {
        when (message.type) {
            FcMessageType.CHAT_RECORD_SPLIT -> {
                messageSubject.onNext(FcSpeechAiMessage(601))
            }
            FcMessageType.SWITCH_AI_CHAT_MODEL_MESSAGE -> {
                // 设备上报的大模型类型字节映射为提供方名称，未知时按 deepseek 处理
                val data = (message.data as? ByteArray)?.getOrNull(0)?.toInt()?.and(0xff)
                // Example: data [4] yields the name for 4. Null data, a non-ByteArray payload, an
                // empty array, or bytes 7 to 255 all fall to the else branch, which gives the same
                // name as byte 1. The mask makes 0xFF read as 255, not -1.
                val providerName = when (data) {
                    0 -> "doubao"
                    1 -> "deepseek"
                    2 -> "chatglm"
                    3 -> "ernie"
                    4 -> "qwen"
                    5 -> "spark"
                    6 -> "kimi"
                    else -> "deepseek"
                }
                messageSubject.onNext(
                    FcSpeechAiMessage(
                        602,
                        providerName
                    )
                )
            }
        }
    }

    /** 翻译场景 proactive 消息处理（语言设定 + Translate 播放状态）。 */
    fun dispatchTranslate(messageSubject: Subject<FcSpeechAiMessage>, message: FcMessageInfo) {
        when (message.type) {
            FcMessageType.TRANSLATE_LANG_SET -> {
                val setting = parseLanguageSetting(message.data as? ByteArray)
                if (setting == null) {
                    Timber.tag("Fc#SpeechAbility").w("Invalid speech language setting")
                    return
                }
                // TRANSLATE stores the full source and target pair. RECORD and CALL_RECORD keep
                // only the source byte, and the target byte is discarded.
                when (setting.scene) {
                    FcSpeechSession.Scene.TRANSLATE -> SpeechTranslateAbility.setLang(
                        FcTranslateLang(setting.source, setting.target),
                    )
                    FcSpeechSession.Scene.RECORD,
                    FcSpeechSession.Scene.CALL_RECORD,
                    -> SpeechAiRecordImpl.setLang(setting.source)
                    else -> Timber.tag("Fc#SpeechAbility")
                        .w("Ignore language setting for scene=${setting.scene}")
                }
            }
            FcMessageType.TRANSFER_PLAYER_CONTROLLER_MESSAGE -> {
                // If fromBytes yields null because the payload is missing or bad, nothing is
                // emitted.
                FcTranslatePlayerState.fromBytes(message.data as? ByteArray)?.let {
                    messageSubject.onNext(
                        FcSpeechAiMessage(302, it)
                    )
                }
            }
        }
    }

    /** 表盘生成场景 proactive 消息处理（生成开始 + 预览尺寸校验）。 */
    fun dispatchDialMessage(
        messageSubject: Subject<FcSpeechAiMessage>,
        connector: com.pritezo.fitcloud.sdk.internal.FcConnectorImpl,
        message: FcMessageInfo,
    ) {
        when (message.type) {
            FcMessageType.SPEECH_AIGC_USE_IMAGE -> {
                // The phase is set before emitting, so subscribers that react to 502 already see
                // the DIAL phase.
                SpeechDialAbility.phase.set(SpeechPhase.DIAL)
                messageSubject.onNext(FcSpeechAiMessage(502))
            }
            FcMessageType.SPEECH_AIGC_TEXT_RESULT -> {
                val data = message.data as? ByteArray ?: return
                // Six bytes are required although only bytes 0 to 3 are read here. Shorter
                // payloads are dropped with no log and no cancel on the device.
                if (data.size < 6) return
                val width = BytesUtil.bytes2Int(data, 0, 2, true)
                val height = BytesUtil.bytes2Int(data, 2, 2, true)
                val state = SpeechDialAbility.STATE
                // If either check fails, the generation is cancelled on the device and nothing is
                // emitted. The preview size is cached only after both checks pass, and the emitted
                // 501 carries the device size, not the preview size.
                if (!state.isValidPreviewSize(width, height)) {
                    Timber.tag("Fc#SpeechDial")
                        .w("DIAL_GENERATE_IMAGE invalid preview %dx%d", width, height)
                    state.cancelDialOnDevice(connector)
                    return
                }
                val deviceSize = state.cachedDeviceSize(connector)
                if (deviceSize == null) {
                    Timber.tag("Fc#SpeechDial")
                        .w("DIAL_GENERATE_IMAGE invalid device size (preview=%dx%d)", width, height)
                    state.cancelDialOnDevice(connector)
                    return
                }
                state.cachePreviewSize(width, height)
                messageSubject.onNext(
                    FcSpeechAiMessage(501, deviceSize)
                )
            }
        }
    }

    /**
     * Bytes 0 and 1 are the source and target languages, and byte 2, when present, is the unsigned
     * scene value. Example: [a, b] gives the TRANSLATE scene. [a, b, x] returns null when x
     * matches no scene, and so does any payload shorter than two bytes.
     */
    private fun parseLanguageSetting(data: ByteArray?): SpeechLanguageSetting? {
        if (data == null || data.size < 2) return null
        val scene = when {
            data.size >= 3 -> {
                val value = data[2].toInt() and 0xFF
                FcSpeechSession.Scene.values().firstOrNull { it.value == value } ?: return null
            }
            else -> FcSpeechSession.Scene.TRANSLATE
        }
        return SpeechLanguageSetting(data[0], data[1], scene)
    }

    /**
     * Inverse of intToSource. Because the when is exhaustive, a new Source entry will not compile
     * until it is given a wire value here.
     */
    fun sourceToInt(source: FcSpeechSession.Source): Int = when (source) {
        FcSpeechSession.Source.DEVICE_CMD -> 2
        FcSpeechSession.Source.DEVICE_SCO -> 1
        FcSpeechSession.Source.PHONE_MIC -> 3
    }

    /**
     * Values outside 1 to 3 give null, and the session then skips the open callback.
     */
    fun intToSource(value: Int): FcSpeechSession.Source? = when (value) {
        1 -> FcSpeechSession.Source.DEVICE_SCO
        2 -> FcSpeechSession.Source.DEVICE_CMD
        3 -> FcSpeechSession.Source.PHONE_MIC
        else -> null
    }

    /**
     * The packet is sent without awaiting a device reply, and send errors go to
     * AudioStateErrorConsumer.
     */
    fun sendStateAction(connector: FcConnectorImpl, controller: SpeechController.ControllerListener) {
        val stateAction = controller.getCurrentStateAction()
        val packet = FcProtocolPacket(
            8,
            0xB2.toByte(),
            stateActionBytes(stateAction)
        )
        sendNoResponse(connector, packet)
            .subscribe({ onStateWritten() }, AudioStateErrorConsumer)
    }

    /**
     * Only the first two fields are encoded; the third field of the triple is not sent.
     */
    fun stateActionBytes(stateAction: ByteTriple): ByteArray = byteArrayOf(
        stateAction.first.toByte(),
        stateAction.second.toByte()
    )

    fun onStateWritten() = Unit
}
