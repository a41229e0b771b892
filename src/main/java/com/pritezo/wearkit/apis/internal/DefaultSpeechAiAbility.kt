/*
 * Reports the speech AI feature as absent: isSupport and every support flag return false, queries
 * return null, empty or zero, and each action fails with WKUnsupportedException. Callers reach
 * each sub-feature through a nested object held in a field (record, ask, chat, translate, dial,
 * session, player). Reactive methods deliver the failure only on subscribe, while session creation
 * and the player throw at the call itself, so callers need both error paths. No state is kept, so
 * calls may come in any order.
 */
package com.pritezo.wearkit.apis.internal

import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.speech.WKChatTranslateMode
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiError
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiMessage
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiSDK
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.apis.model.speech.WKTranslateLang
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.io.File

class DefaultSpeechAiAbility : WKSpeechAiAbility {

    /**
     * Returning false lets callers check once and skip the nested objects, whose actions would
     * only fail.
     */
    override fun isSupport(): Boolean = false

    override val suggestAiSDKs: List<WKSpeechAiSDK> = emptyList()

    /**
     * Observable.never neither emits nor completes, so a subscriber waits without end and must
     * dispose the subscription itself.
     */
    override fun observeMessage(): Observable<WKSpeechAiMessage> = Observable.never()

    /**
     * Completes at once whatever success and aiSDK say. Nothing is stored, so this call does not
     * fail even though the rest of the ability does.
     */
    override fun setAiSDKInitResult(success: Boolean, aiSDK: WKSpeechAiSDK): Completable {
        return Completable.complete()
    }

    /**
     * Reports an idle recorder: no language, not paused, zero duration, and no text or pause
     * support.
     */
    override val record: WKSpeechAiAbility.Record = object : WKSpeechAiAbility.Record {
        override val lang: Byte? get() = null
        override fun sendTextSource(text: String, isComplete: Boolean): Completable {
            // The exception travels in the returned Completable and reaches the caller only on
            // subscribe; calling without subscribing raises nothing.
            return Completable.error(WKUnsupportedException())
        }

        override fun pause(): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override fun resume(): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override val isPaused: Boolean get() = false
        override val durationMs: Long get() = 0

        /**
         * Both flags are false, which matches the failing sendTextSource, pause and resume above.
         */
        override val isSupportText: Boolean = false
        override val isSupportPause: Boolean = false
    }

    /**
     * Ask and chat below share the same three send methods and fail the same way; chat adds
     * isSupportText, which is false.
     */
    override val ask = object : WKSpeechAiAbility.Ask {
        override fun sendTextQuestion(text: String, isComplete: Boolean): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override fun sendTextAnswer(text: String, isComplete: Boolean): Completable {
            return Completable.error(WKUnsupportedException())
        }

        // Reporting an error back fails too, so the caller gets WKUnsupportedException instead of
        // a delivered error.
        override fun sendError(type: WKSpeechAiError, text: String): Completable {
            return Completable.error(WKUnsupportedException())
        }
    }

    override val chat = object : WKSpeechAiAbility.Chat {
        override fun sendTextQuestion(text: String, isComplete: Boolean): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override fun sendTextAnswer(text: String, isComplete: Boolean): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override fun sendError(type: WKSpeechAiError, text: String): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override val isSupportText: Boolean = false
    }

    override val translate = object : WKSpeechAiAbility.Translate {
        override val lang: WKTranslateLang? get() = null
        override fun sendTextSource(text: String, isComplete: Boolean): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override fun sendTextTarget(text: String, isComplete: Boolean): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override fun sendTtsReady(): Completable {
            return Completable.error(WKUnsupportedException())
        }

        // Starting chat translation fails, and stopChatTranslate fails as well, so there is no
        // start and stop pairing to track.
        override fun startChatTranslate(mode: WKChatTranslateMode): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override fun stopChatTranslate(): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override fun sendError(type: WKSpeechAiError, text: String): Completable {
            return Completable.error(WKUnsupportedException())
        }
    }

    override val dial = object : WKSpeechAiAbility.Dial {
        override fun sendText(text: String, isComplete: Boolean): Completable {
            return Completable.error(WKUnsupportedException())
        }

        // Unlike the other dial methods this returns an Observable, so the failure arrives through
        // onError with no item emitted first.
        override fun sendImage(file: File): Observable<Int> {
            return Observable.error(WKUnsupportedException())
        }

        override fun sendError(type: WKSpeechAiError, text: String): Completable {
            return Completable.error(WKUnsupportedException())
        }
    }

    /**
     * No scene is supported and no session runs; creating one fails with WKUnsupportedException.
     */
    override val session = object : WKSpeechAiAbility.Session {
        override fun isSupportAppScene(scene: WKSpeechSession.Scene): Boolean = false
        override fun isSupportDeviceScene(scene: WKSpeechSession.Scene): Boolean = false
        override fun observeDeviceSession(): Observable<WKSpeechSession> = Observable.never()
        // Null because createAppSession below never yields a session that could become active.
        override fun activeSession(): WKSpeechSession? = null
        // Throws at the call rather than returning an error stream, so callers must catch it
        // around the call itself.
        override fun createAppSession(scene: WKSpeechSession.Scene, source: WKSpeechSession.Source?): WKSpeechSession {
            throw WKUnsupportedException()
        }
    }

    /**
     * isSupport is false for every scene, and start, write and stop all throw synchronously; stop
     * throws too rather than doing nothing.
     */
    override val player = object : WKSpeechAiAbility.Player {
        override fun isSupport(scene: WKSpeechSession.Scene): Boolean = false
        override fun start(sampleRate: Int, channels: Int) {
            throw WKUnsupportedException()
        }

        override fun write(pcm: ByteArray, isFinal: Boolean) {
            throw WKUnsupportedException()
        }

        override fun stop() {
            throw WKUnsupportedException()
        }
    }
}
