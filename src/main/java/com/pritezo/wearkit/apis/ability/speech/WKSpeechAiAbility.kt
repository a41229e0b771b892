/*
 * Declares the phone-side contract for speech AI on the watch. The phone reports whether its AI
 * SDK initialized, observes device messages and gets sessions through session. The dial, ask,
 * chat, record and translate channels send text, errors, images or control signals to the watch as
 * Completable or Observable results. Player takes raw PCM audio through plain calls.
 */
package com.pritezo.wearkit.apis.ability.speech

import com.pritezo.wearkit.apis.model.speech.WKChatTranslateMode
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiError
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiMessage
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiSDK
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.apis.model.speech.WKTranslateLang
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.io.File

/**
 * AI Ability
 */
interface WKSpeechAiAbility {

    /**
     * Whether the watch supports AI ability.
     */
    fun isSupport(): Boolean

    /**
     * Recommended SDK provided by WearKit.
     */
    val suggestAiSDKs: List<WKSpeechAiSDK>

    /**
     * Set the status of the mobile phone's [WKSpeechAiSDK] initialization.
     */
    @Deprecated("Use setAiSDKInitResult(success, aiSDK) instead", ReplaceWith("setAiSDKInitResult(initSuccess, sdk)"))
    fun setAiSDKInitResult(sdk: WKSpeechAiSDK, initSuccess: Boolean): Completable {
        // The deprecated overload swaps the argument order and forwards to the new one.
        return setAiSDKInitResult(initSuccess, sdk)
    }

    /**
     * Set the status of the mobile phone's [WKSpeechAiSDK] initialization.
     */
    fun setAiSDKInitResult(success: Boolean, aiSDK: WKSpeechAiSDK): Completable

    /**
     * Observing AI messages from the device
     */
    fun observeMessage(): Observable<WKSpeechAiMessage>

    val session: Session

    interface Session {

        /**
         * @see WKSpeechSession.Scene
         */
        fun isSupportAppScene(scene: WKSpeechSession.Scene): Boolean

        /**
         * @see WKSpeechSession.Scene
         */
        fun isSupportDeviceScene(scene: WKSpeechSession.Scene): Boolean

        fun observeDeviceSession(): Observable<WKSpeechSession>

        /**
         * The result is nullable, so callers must check for no active session.
         */
        fun activeSession(): WKSpeechSession?

        /**
         * Create a session started by the app, without a source
         */
        fun createAppSession(scene: WKSpeechSession.Scene): WKSpeechSession? {
            // Forwards to the two-argument overload with a null source, so implementers only need
            // to write that overload.
            return createAppSession(scene, null)
        }

        /**
         * The result is nullable, so callers must check it before using the session.
         */
        fun createAppSession(scene: WKSpeechSession.Scene, source: WKSpeechSession.Source?): WKSpeechSession?
    }

    interface Dial {
        /**
         * sendImage is the only sender that returns Observable<Int>; every other send method here
         * returns Completable.
         */
        fun sendImage(file: File): Observable<Int>
        fun sendText(text: String, isComplete: Boolean): Completable
        fun sendError(type: WKSpeechAiError, text: String): Completable
    }

    interface Ask {
        fun sendTextQuestion(text: String, isComplete: Boolean): Completable
        fun sendTextAnswer(text: String, isComplete: Boolean): Completable
        /**
         * Dial, Ask and Chat each report failures through sendError with a WKSpeechAiError type
         * plus text. Ask and Chat have the same senders, and Chat adds isSupportText.
         */
        fun sendError(type: WKSpeechAiError, text: String): Completable
    }

    interface Chat {
        val isSupportText: Boolean
        fun sendTextQuestion(text: String, isComplete: Boolean): Completable
        fun sendTextAnswer(text: String, isComplete: Boolean): Completable
        fun sendError(type: WKSpeechAiError, text: String): Completable
    }

    val dial: Dial

    val ask: Ask

    val chat: Chat

    interface Record {
        val isSupportText: Boolean
        val isSupportPause: Boolean
        val isPaused: Boolean
        /**
         * Record exposes lang as a nullable raw Byte, while Translate uses the nullable
         * WKTranslateLang type.
         */
        val lang: Byte?
        val durationMs: Long
        fun sendTextSource(text: String, isComplete: Boolean): Completable
        fun pause(): Completable
        fun resume(): Completable
    }

    val record: Record

    interface Translate {
        val lang: WKTranslateLang?
        fun sendTextSource(text: String, isComplete: Boolean): Completable
        fun sendTextTarget(text: String, isComplete: Boolean): Completable
        fun sendTtsReady(): Completable
        fun sendError(type: WKSpeechAiError, text: String): Completable
        /**
         * startChatTranslate takes a WKChatTranslateMode, and stopChatTranslate takes no argument.
         */
        fun startChatTranslate(mode: WKChatTranslateMode): Completable
        fun stopChatTranslate(): Completable
    }

    val translate: Translate

    interface Player {

        /**
         * Unlike the other channels, Player returns no Rx types. Its start, write and stop calls
         * return Unit, and support is checked per scene.
         */
        fun isSupport(scene: WKSpeechSession.Scene): Boolean
        fun start(sampleRate: Int, channels: Int)
        /**
         * isFinal flags whether this PCM chunk is the last one passed to write.
         */
        fun write(pcm: ByteArray, isFinal: Boolean)
        fun stop()
    }

    val player: Player
}
