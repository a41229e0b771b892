/*
 * Implements the translate ability over the connector. Text chunks, TTS readiness and the chat
 * translate mode are written to the device. The current language pair is read from a
 * companion-level field, which SpeechMessageHandler fills when the device reports a language
 * setting for the TRANSLATE scene.
 */
package com.pritezo.fitcloud.sdk.internal.ability.speech

import com.pritezo.fitcloud.sdk.apis.ability.speech.FcSpeechAiAbility
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.sendNoResponse
import com.pritezo.fitcloud.sdk.model.speech.FcChatTranslateMode
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechAiError
import com.pritezo.fitcloud.sdk.model.speech.FcTranslateLang
import com.pritezo.fitcloud.sdk.v2.features.SpeechFeature
import io.reactivex.rxjava3.core.Completable

/** AI 实时传译能力。 */
internal class SpeechTranslateAbility(
    private val connector: FcConnectorImpl,
) : FcSpeechAiAbility.Translate {

    private val speechFeature: SpeechFeature
        get() = connector.settingsFeature

    /**
     * Reads the shared companion value, so every instance sees the same language pair.
     */
    override val lang: FcTranslateLang?
        get() = Companion.lang

    /**
     * Channel 0 carries source text and channel 1 carries target text. The chunk limit is read
     * from the connector on each call.
     */
    override fun sendTextSource(text: String, end: Boolean): Completable =
        speechFeature.sendTranslateText(0, text, end, SpeechTextSupport.maxTextPacketSize(connector))

    override fun sendTextTarget(text: String, end: Boolean): Completable =
        speechFeature.sendTranslateText(1, text, end, SpeechTextSupport.maxTextPacketSize(connector))

    override fun sendTtsReady(): Completable =
        speechFeature.sendTranslatePlayPrepare(byteArrayOf(1, 0x00))

    override fun sendError(type: FcSpeechAiError, text: String): Completable =
        Completable.complete()

    override fun startChatTranslate(mode: FcChatTranslateMode): Completable =
        sendTranslateMode(mode.value)

    /**
     * Mode 0x00 on command 0xB3 stops chat translation, while start sends the mode's own value on
     * the same command.
     */
    override fun stopChatTranslate(): Completable =
        sendTranslateMode(0x00)

    private fun sendTranslateMode(mode: Int): Completable = sendNoResponse(
        connector,
        FcProtocolPacket(
            8,
            0xB3.toByte(),
            byteArrayOf(mode.toByte()),
        ),
    )

    companion object {
        // Volatile so that a write made during message dispatch is visible to readers on other
        // threads.
        @Volatile
        private var lang: FcTranslateLang? = null

        fun setLang(value: FcTranslateLang?) {
            lang = value
        }

        fun clearLang() {
            lang = null
        }
    }
}
