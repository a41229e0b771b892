/*
 * Provides the speech-AI ability over the earphone connection. Only these parts do real work: the
 * session, recording, the message stream, the support check, the SDK suggestions and the
 * init-result report. Chat, translate, dial, ask and player report no support and answer every
 * call with WKUnsupportedException. The message subject and the session are both created lazily.
 * The session is given the subject, and recording is built on top of the session, so any entry
 * point that needs messages or recording first forces the session into existence. Calling release
 * tears down the session only if it was ever created.
 */
package com.pritezo.wearkit.abmate.internal.ability.speech

import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.speech.WKChatTranslateMode
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiError
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiMessage
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiSDK
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.apis.model.speech.WKTranslateLang
import com.pritezo.wearkit.base.utils.FlagUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.io.File

internal class InternalSpeechAiAbility(
    private val connector: InternalConnector,
) : WKSpeechAiAbility {

    /**
     * The subject is serialized, so emissions that arrive from different threads reach subscribers
     * one at a time. It is created on first use.
     */
    private val messageSubjectLazy = lazy {
        PublishSubject.create<WKSpeechAiMessage>().toSerialized()
    }

    private fun getMessageSubject(): Subject<WKSpeechAiMessage> {
        return messageSubjectLazy.value
    }

    /**
     * The session receives the same subject, so messages it pushes reach the subscribers of
     * observeMessage.
     */
    private val sessionLazy = lazy { SpeechAiSessionImpl(connector, getMessageSubject()) }

    override val session: WKSpeechAiAbility.Session get() = sessionLazy.value

    /** Makes sure the session is created before messages or recording are used. */
    private fun ensureSessionAttached() {
        // Reading the value forces lazy creation; the result itself is discarded.
        sessionLazy.value
    }

    /**
     * The first access to record also creates the session, and the record wraps that same session
     * instance.
     */
    override val record: WKSpeechAiAbility.Record by lazy {
        ensureSessionAttached()
        SpeechAiRecordImpl(sessionLazy.value)
    }

    override fun observeMessage(): Observable<WKSpeechAiMessage> {
        ensureSessionAttached()
        // hide stops callers from casting the stream back to a Subject and emitting into it.
        return getMessageSubject().hide()
    }

    /**
     * These Completables do not throw when called; each one fails with WKUnsupportedException only
     * when it is subscribed to.
     */
    override val chat: WKSpeechAiAbility.Chat = object : WKSpeechAiAbility.Chat {
        override val isSupportText: Boolean
            get() = false

        override fun sendTextQuestion(text: String, isComplete: Boolean): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override fun sendTextAnswer(text: String, isComplete: Boolean): Completable {
            return Completable.error(WKUnsupportedException())
        }

        override fun sendError(type: WKSpeechAiError, text: String): Completable {
            return Completable.error(WKUnsupportedException())
        }
    }

    override val translate: WKSpeechAiAbility.Translate = object : WKSpeechAiAbility.Translate {
        // A null lang signals that no translation language is available.
        override val lang: WKTranslateLang? get() = null
        override fun startChatTranslate(mode: WKChatTranslateMode): Completable = Completable.error(WKUnsupportedException())
        override fun sendTextSource(text: String, isComplete: Boolean): Completable = Completable.error(WKUnsupportedException())
        override fun sendTextTarget(text: String, isComplete: Boolean): Completable = Completable.error(WKUnsupportedException())
        override fun sendTtsReady(): Completable = Completable.error(WKUnsupportedException())
        override fun sendError(type: WKSpeechAiError, text: String): Completable = Completable.error(WKUnsupportedException())
        override fun stopChatTranslate(): Completable = Completable.error(WKUnsupportedException())
    }

    override val dial: WKSpeechAiAbility.Dial = object : WKSpeechAiAbility.Dial {
        override fun sendText(text: String, isComplete: Boolean): Completable = Completable.error(WKUnsupportedException())
        override fun sendImage(file: File): Observable<Int> = Observable.error(WKUnsupportedException())
        override fun sendError(type: WKSpeechAiError, text: String): Completable = Completable.error(WKUnsupportedException())
    }

    override val ask: WKSpeechAiAbility.Ask = object : WKSpeechAiAbility.Ask {
        override fun sendTextQuestion(text: String, isComplete: Boolean): Completable = Completable.error(WKUnsupportedException())
        override fun sendTextAnswer(text: String, isComplete: Boolean): Completable = Completable.error(WKUnsupportedException())
        override fun sendError(type: WKSpeechAiError, text: String): Completable = Completable.error(WKUnsupportedException())
    }

    /**
     * Unlike the other stubs, start, write and stop throw synchronously to the caller instead of
     * returning a failing stream, and isSupport is false for every scene.
     */
    override val player: WKSpeechAiAbility.Player = object : WKSpeechAiAbility.Player {
        override fun isSupport(scene: WKSpeechSession.Scene): Boolean = false
        override fun start(sampleRate: Int, channels: Int) = throw WKUnsupportedException()
        override fun write(pcm: ByteArray, isFinal: Boolean) = throw WKUnsupportedException()
        override fun stop() = throw WKUnsupportedException()
    }

    /**
     * Support is decided by isAbMateSpeechAiSupport, based on the connector's state.
     */
    override fun isSupport(): Boolean = isAbMateSpeechAiSupport(connector)

    override val suggestAiSDKs: List<WKSpeechAiSDK> get() {
        // A missing aiKitSupport value is treated as mask 0. When both flags are set, STAR_BURST
        // is listed before EYE_EAR.
        val mask = ((connector.abMateRepository.aiKitSupport.value) ?: 0)
        val out = ArrayList<WKSpeechAiSDK>(2)
        if (FlagUtil.isFlagEnabled(mask, 1)) out.add(WKSpeechAiSDK.STAR_BURST)
        if (FlagUtil.isFlagEnabled(mask, 2)) out.add(WKSpeechAiSDK.EYE_EAR)
        return out
    }

    override fun setAiSDKInitResult(success: Boolean, aiSDK: WKSpeechAiSDK): Completable {
        // Only a successful init reports the authorization to the earphone. A failed init
        // completes at once without sending anything.
        return if (success) {
            SpeechAiCommands.setAiServiceAuthed(connector)
        } else {
            Completable.complete()
        }
    }

    fun release() {
        // Checking isInitialized avoids creating a session just to release it when session, record
        // or observeMessage were never used.
        if (sessionLazy.isInitialized()) {
            sessionLazy.value.release()
        }
    }
}
