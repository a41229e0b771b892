/*
 * Wraps an FcSpeechAiAbility and exposes it as a WKSpeechAiAbility by forwarding each call to the
 * matching part of the wrapped ability. Values cross the boundary through SpeechTypeMapper in both
 * directions, and Fc sessions are wrapped in WrappedSpeechSession before they are returned. The
 * sub-abilities are anonymous objects created once per adapter, but each one reads the wrapped
 * ability's sub-object on every call. Only record pause and resume add behaviour: they check pause
 * support first and remap session exceptions in the returned Completable.
 */
package com.pritezo.wearkit.fitcloud.ability.speech

import com.pritezo.fitcloud.sdk.apis.ability.speech.FcSpeechAiAbility
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechSession
import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.speech.WKChatTranslateMode
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiError
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiMessage
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiSDK
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.apis.model.speech.WKTranslateLang

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

import java.io.File

/**
 * The adapter keeps no state of its own beyond the wrapped ability, so every property reflects the
 * ability's current value when it is read.
 */
internal class SpeechAiAbilityAdapter(
    val ability: FcSpeechAiAbility,
) : WKSpeechAiAbility {

    /**
     * The getter maps the list again on every access, so each read builds a new list.
     */
    override val suggestAiSDKs: List<WKSpeechAiSDK>
        get() = ability.suggestAiSDKs.map { SpeechTypeMapper.mapToWkSpeechAiSDK(it) }


    /**
     * The SDK is converted before forwarding, and the returned Completable is passed through
     * unchanged, so its errors and subscription behaviour come from the wrapped ability.
     */
    override fun setAiSDKInitResult(initSuccess: Boolean, sdk: WKSpeechAiSDK): Completable {
        return ability.setAiSDKInitResult(initSuccess, SpeechTypeMapper.mapToFcSpeechAiSDK(sdk))
    }

    override fun isSupport(): Boolean {
        return ability.isSupport
    }

    /**
     * This object is created once with the adapter, and its methods reach ability.session on each
     * call rather than caching it.
     */
    override val session: WKSpeechAiAbility.Session = object : WKSpeechAiAbility.Session {
        override fun activeSession(): WKSpeechSession? {
            // A null active session stays null; otherwise each call builds a new wrapper, so two
            // calls give distinct wrapper objects.
            return ability.session.activeSession()?.let { WrappedSpeechSession(it) }
        }

        override fun isSupportAppScene(scene: WKSpeechSession.Scene): Boolean {
            return ability.session.isSupportAppScene(SpeechTypeMapper.mapToFcSpeechSessionScene(scene))
        }

        override fun isSupportDeviceScene(scene: WKSpeechSession.Scene): Boolean {
            return ability.session.isSupportDeviceScene(SpeechTypeMapper.mapToFcSpeechSessionScene(scene))
        }

        // Each emitted session is wrapped as it arrives, while errors and completion pass through
        // map unchanged.
        override fun observeDeviceSession(): Observable<WKSpeechSession> {
            return ability.session.observeDeviceSession()
                .map { WrappedSpeechSession(it) }
        }

        override fun createAppSession(
            scene: WKSpeechSession.Scene,
            source: WKSpeechSession.Source?
        ): WKSpeechSession? {
            // A null source is forwarded as null rather than mapped, and a null result from the
            // ability is returned as null.
            return ability.session.createAppSession(
                SpeechTypeMapper.mapToFcSpeechSessionScene(scene),
                source?.let { SpeechTypeMapper.mapToFcSpeechSessionSource(it) }
            )?.let { WrappedSpeechSession(it) }
        }
    }

    override fun observeMessage(): Observable<WKSpeechAiMessage> {
        return ability.observeMessage()
            .map { SpeechTypeMapper.mapToWkSpeechAiMessage(it) }
    }

    override val record: WKSpeechAiAbility.Record = object : WKSpeechAiAbility.Record {
        override val lang: Byte?
            get() = ability.record.lang

        override val isSupportPause: Boolean get() {
            return ability.record.isSupportPause
        }

        override val isSupportText: Boolean get() {
            return ability.record.isSupportText
        }

        override val durationMs: Long
            get() = ability.record.durationMs

        override val isPaused: Boolean get() {
            return ability.record.isPaused
        }

        /**
         * The call goes through runIfPauseSupported, so on a device without pause support the
         * wrapped pause is never invoked.
         */
        override fun pause(): Completable {
            return runIfPauseSupported {
                ability.record.pause()
            }
        }

        override fun resume(): Completable {
            return runIfPauseSupported {
                ability.record.resume()
            }
        }

        /**
         * The text is forwarded directly, with no support check and no error remapping, unlike
         * pause and resume.
         */
        override fun sendTextSource(text: String, isFinal: Boolean): Completable {
            return ability.record.sendTextSource(text, isFinal)
        }

    }

    override val translate: WKSpeechAiAbility.Translate = object : WKSpeechAiAbility.Translate {
        // A null language from the ability stays null; only a present value is mapped.
        override val lang: WKTranslateLang?
            get() = ability.translate.lang?.let { SpeechTypeMapper.mapToWkTranslateLang(it) }

        override fun startChatTranslate(mode: WKChatTranslateMode): Completable {
            return ability.translate.startChatTranslate(SpeechTypeMapper.mapToFcChatTranslateMode(mode))
        }

        override fun stopChatTranslate(): Completable {
            return ability.translate.stopChatTranslate()
        }

        override fun sendTtsReady(): Completable {
            return ability.translate.sendTtsReady()
        }

        override fun sendError(type: WKSpeechAiError, text: String): Completable {
            return ability.translate.sendError(SpeechTypeMapper.mapToFcSpeechAiError(type), text)
        }

        override fun sendTextSource(text: String, isFinal: Boolean): Completable {
            return ability.translate.sendTextSource(text, isFinal)
        }

        override fun sendTextTarget(text: String, isFinal: Boolean): Completable {
            return ability.translate.sendTextTarget(text, isFinal)
        }
    }

    override val dial: WKSpeechAiAbility.Dial = object : WKSpeechAiAbility.Dial {
        override fun sendError(type: WKSpeechAiError, text: String): Completable {
            return ability.dial.sendError(SpeechTypeMapper.mapToFcSpeechAiError(type), text)
        }

        // The progress Observable from the ability is returned as is, with no mapping of its
        // values or errors.
        override fun sendImage(file: File): Observable<Int> {
            return ability.dial.sendImage(file)
        }

        override fun sendText(text: String, isFinal: Boolean): Completable {
            return ability.dial.sendText(text, isFinal)
        }
    }

    override val ask: WKSpeechAiAbility.Ask = object : WKSpeechAiAbility.Ask {
        override fun sendTextAnswer(text: String, isFinal: Boolean): Completable {
            return ability.ask.sendTextAnswer(text, isFinal)
        }

        override fun sendTextQuestion(text: String, isFinal: Boolean): Completable {
            return ability.ask.sendTextQuestion(text, isFinal)
        }

        override fun sendError(type: WKSpeechAiError, text: String): Completable {
            return ability.ask.sendError(SpeechTypeMapper.mapToFcSpeechAiError(type), text)
        }
    }

    override val chat: WKSpeechAiAbility.Chat = object : WKSpeechAiAbility.Chat {
        override val isSupportText: Boolean
            get() = ability.chat.isSupportText

        override fun sendError(type: WKSpeechAiError, text: String): Completable {
            return ability.chat.sendError(SpeechTypeMapper.mapToFcSpeechAiError(type), text)
        }

        override fun sendTextAnswer(text: String, isFinal: Boolean): Completable {
            return ability.chat.sendTextAnswer(text, isFinal)
        }

        override fun sendTextQuestion(text: String, isFinal: Boolean): Completable {
            return ability.chat.sendTextQuestion(text, isFinal)
        }
    }

    override val player: WKSpeechAiAbility.Player = object : WKSpeechAiAbility.Player {
        override fun isSupport(scene: WKSpeechSession.Scene): Boolean {
            return ability.player.isSupport(SpeechTypeMapper.mapToFcSpeechSessionScene(scene))
        }

        // The player methods are synchronous and return nothing, so any exception thrown by the
        // wrapped player reaches the caller directly.
        override fun start(sampleRate: Int, channelCount: Int) {
            ability.player.start(sampleRate, channelCount)
        }

        override fun stop() {
            ability.player.stop()
        }

        override fun write(pcm: ByteArray, isFinal: Boolean) {
            ability.player.write(pcm, isFinal)
        }
    }

    /**
     * FcSpeechSession.Exception is converted to the WearKit session exception through
     * SpeechTypeMapper, and any other throwable is re-emitted unchanged. It is used only by
     * runIfPauseSupported, so only pause and resume errors are remapped.
     */
    private class SessionErrorMapper : Function<Throwable, CompletableSource> {
        override fun apply(t: Throwable): CompletableSource {
            return Completable.error(if (t is FcSpeechSession.Exception) SpeechTypeMapper.mapToWkSpeechSessionException(t) else t)
        }
    }

    /**
     * Runs [function] only when the device supports pausing a recording,
     * otherwise fails with [WKUnsupportedException].
     */
    private fun runIfPauseSupported(function: () -> Completable): Completable {
        // Pause support is read when pause or resume is called, not when the Completable is
        // subscribed. If it is false, an error Completable is returned and function is never run.
        return if (ability.record.isSupportPause) {
            // function is invoked immediately here, so the wrapped Completable is built during the
            // pause or resume call itself, before anyone subscribes.
            function()
                .onErrorResumeNext(SessionErrorMapper())
        } else {
            Completable.error(WKUnsupportedException())
        }
    }
}
