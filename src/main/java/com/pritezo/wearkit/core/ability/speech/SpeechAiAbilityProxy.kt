/*
 * Exposes one speech AI ability that forwards each call to whichever wear kit kitManager's
 * proxySubject currently holds, so callers keep one object while the device changes. Plain calls
 * and getters look the kit up again on every use through currentAbility. The message and
 * device-session streams use switchMap over proxySubject to follow each newly emitted kit. The
 * player differs: it remembers the device player it was started on, guarded by a private lock
 * taken inside kitManager's monitor.
 */
package com.pritezo.wearkit.core.ability.speech

import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.model.speech.WKChatTranslateMode
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiError
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiMessage
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiSDK
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.apis.model.speech.WKTranslateLang
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.io.File

internal class SpeechAiAbilityProxy(
    private val kitManager: ProxyWearKit
) : WKSpeechAiAbility {
    //Ai SDK
    override fun isSupport(): Boolean = currentAbility().isSupport()

    /**
     * Evaluated on every read, so the list comes from the kit current at that moment, not the kit
     * present when this proxy was created.
     */
    override val suggestAiSDKs: List<WKSpeechAiSDK>
        get() = currentAbility().suggestAiSDKs

    override fun setAiSDKInitResult(initSuccess: Boolean, sdk: WKSpeechAiSDK): Completable = currentAbility().setAiSDKInitResult(initSuccess, sdk)

    //Message
    override fun observeMessage(): Observable<WKSpeechAiMessage> = kitManager.proxySubject.switchMap(SpeechMessageMapper)

    //Session
    override val session = object : WKSpeechAiAbility.Session {

        //Use subject inside wearKit,will not interrupt when device switches
        override fun observeDeviceSession(): Observable<WKSpeechSession> =
            kitManager.proxySubject.switchMap(DeviceSessionMapper)

        // The proxy adds no caching, so the answer, including null, reflects only the current
        // kit's session state.
        override fun activeSession(): WKSpeechSession? = currentAbility().session.activeSession()

        override fun isSupportAppScene(scene: WKSpeechSession.Scene): Boolean =
            currentAbility().session.isSupportAppScene(scene)

        override fun isSupportDeviceScene(scene: WKSpeechSession.Scene): Boolean =
            currentAbility().session.isSupportDeviceScene(scene)

        // Holds kitManager's monitor while resolving the kit and creating the session, so this
        // cannot interleave with player start or any other block synchronized on the same manager.
        override fun createAppSession(scene: WKSpeechSession.Scene, source: WKSpeechSession.Source?): WKSpeechSession? =
            synchronized(kitManager) {
                currentAbility().session.createAppSession(scene, source)
            }
    }

    //Record
    override val record = object : WKSpeechAiAbility.Record {
        // Like every getter below, this re-resolves the current kit on each access instead of
        // capturing a record object once.
        override val lang: Byte?
            get() = currentAbility().record.lang

        override val isSupportText: Boolean
            get() = currentAbility().record.isSupportText

        override fun sendTextSource(text: String, isFinal: Boolean): Completable =
            currentAbility().record.sendTextSource(text, isFinal)

        override val isSupportPause: Boolean
            get() = currentAbility().record.isSupportPause

        override val isPaused: Boolean
            get() = currentAbility().record.isPaused

        override fun pause(): Completable = currentAbility().record.pause()

        override fun resume(): Completable = currentAbility().record.resume()

        override val durationMs: Long
            get() = currentAbility().record.durationMs
    }

    //Translate
    override val translate = object : WKSpeechAiAbility.Translate {

        override val lang: WKTranslateLang?
            get() = currentAbility().translate.lang

        override fun sendTextSource(text: String, isFinal: Boolean): Completable =
            currentAbility().translate.sendTextSource(text, isFinal)

        override fun sendTextTarget(text: String, isFinal: Boolean): Completable =
            currentAbility().translate.sendTextTarget(text, isFinal)

        override fun sendError(type: WKSpeechAiError, text: String): Completable =
            currentAbility().translate.sendError(type, text)

        override fun sendTtsReady(): Completable = currentAbility().translate.sendTtsReady()

        override fun startChatTranslate(mode: WKChatTranslateMode): Completable =
            currentAbility().translate.startChatTranslate(mode)

        override fun stopChatTranslate(): Completable = currentAbility().translate.stopChatTranslate()
    }

    //Chat
    override val chat = object : WKSpeechAiAbility.Chat {

        override val isSupportText: Boolean
            get() = currentAbility().chat.isSupportText

        override fun sendTextQuestion(text: String, isFinal: Boolean): Completable =
            currentAbility().chat.sendTextQuestion(text, isFinal)

        override fun sendTextAnswer(text: String, isFinal: Boolean): Completable =
            currentAbility().chat.sendTextAnswer(text, isFinal)

        override fun sendError(type: WKSpeechAiError, text: String): Completable =
            currentAbility().chat.sendError(type, text)
    }

    //Ask
    override val ask = object : WKSpeechAiAbility.Ask {

        override fun sendTextQuestion(text: String, isFinal: Boolean): Completable =
            currentAbility().ask.sendTextQuestion(text, isFinal)

        override fun sendTextAnswer(text: String, isFinal: Boolean): Completable =
            currentAbility().ask.sendTextAnswer(text, isFinal)

        override fun sendError(type: WKSpeechAiError, text: String): Completable =
            currentAbility().ask.sendError(type, text)
    }

    //Dial
    override val dial = object : WKSpeechAiAbility.Dial {

        override fun sendText(text: String, isFinal: Boolean): Completable =
            currentAbility().dial.sendText(text, isFinal)

        override fun sendError(type: WKSpeechAiError, text: String): Completable =
            currentAbility().dial.sendError(type, text)

        // The returned Observable is the current kit's own stream, so the transfer stays bound to
        // the kit that was current when sendImage was called.
        override fun sendImage(file: File): Observable<Int> =
            currentAbility().dial.sendImage(file)
    }

    //Player
    private var activePlayer: WKSpeechAiAbility.Player? = null
    /**
     * Guards activePlayer only; start takes it while already holding kitManager's monitor, so
     * kitManager's monitor must never be taken while holding this lock.
     */
    private val lock = Any()

    override val player = object : WKSpeechAiAbility.Player {
        override fun isSupport(scene: WKSpeechSession.Scene): Boolean =
            currentAbility().player.isSupport(scene)

        // Example: start on device A records A's player; after a switch to device B, start throws
        // until stop clears activePlayer, while start again on A just restarts it.
        override fun start(sampleRate: Int, channelCount: Int) {
            synchronized(kitManager) {
                val player = currentAbility().player
                synchronized(lock) {
                    // error() throws IllegalStateException; the identity check (!==) accepts only
                    // the exact same player instance.
                    activePlayer?.let { if (it !== player) error("Player belongs to another device") }
                    player.start(sampleRate, channelCount)
                    // Set only after player.start returns, so if start throws, activePlayer keeps
                    // its previous value.
                    activePlayer = player
                }
            }
        }

        // Writes go to the player recorded at start, not to the current kit, so audio keeps
        // reaching the original device after a switch.
        override fun write(pcm: ByteArray, isLast: Boolean) {
            synchronized(lock) {
                // Only the read is locked; write runs outside the lock, and a null activePlayer
                // throws IllegalStateException.
                activePlayer
            }.let { checkNotNull(it) { "Player not started" } }.write(pcm, isLast)
        }

        override fun stop() {
            synchronized(lock) {
                // Clears the field under the lock and calls stop outside it; stop with nothing
                // started, or a second stop in a row, does nothing.
                activePlayer.also { activePlayer = null }
            }?.stop()
        }
    }

    /**
     * Precondition: proxySubject must already hold a kit; with no value the !! throws
     * NullPointerException on any delegated call.
     */
    private fun currentAbility(): WKSpeechAiAbility {
        return kitManager.proxySubject.value!!.speechAiAbility
    }
}
