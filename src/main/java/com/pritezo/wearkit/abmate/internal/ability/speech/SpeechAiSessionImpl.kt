/*
 * Tracks at most one speech session at a time in active, driven both by the device's AI chat state
 * stream and by app requests. State 1 from the device opens a CHAT session and publishes it on
 * observeDeviceSession. Any other state ends the current session without notifying the device and
 * emits the leave-scene message. An app session replaces any running session, telling the device
 * to stop it, and then sends state 1. A session's audio is the device's record data, cut off once
 * the session is no longer active.
 */
package com.pritezo.wearkit.abmate.internal.ability.speech

import android.os.SystemClock
import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiMessage
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.util.concurrent.atomic.AtomicReference

/**
 * The AbMate device's speech sessions. The device streams its microphone as Opus while its AI chat
 * state is on: it starts a session itself by reporting state 1, or the app asks for one by setting
 * that state; state 0, from either side, ends it. A session that the device leaves is reported as
 * message [MESSAGE_LEAVE_SCENE].
 */
internal class SpeechAiSessionImpl(
    private val connector: InternalConnector,
    private val messageSubject: Subject<WKSpeechAiMessage>,
) : WKSpeechAiAbility.Session {

    /**
     * Holds the current session and is cleared atomically, so only one path ends a given session
     * and sends the off state.
     */
    private val active = AtomicReference<Session?>()
    private val deviceSessions = PublishSubject.create<WKSpeechSession>()
    /**
     * Subscribed at construction and kept until release.
     */
    private val stateDisposable: Disposable = connector.abMateRepository.observeSpeechAiChatState()
        .subscribe { state -> onDeviceState(state) }

    /** The record scene cannot be paused. */
    val isRecordPaused: Boolean
        get() = false

    /** How long the running record session has lasted, 0 without one. */
    val recordDurationMs: Long
        get() = active.get()?.takeIf { it.scene == WKSpeechSession.Scene.RECORD && it.isActive }
            ?.let { SystemClock.elapsedRealtime() - it.startedAt } ?: 0L

    override fun isSupportAppScene(scene: WKSpeechSession.Scene): Boolean = isSupportDeviceScene(scene)

    override fun isSupportDeviceScene(scene: WKSpeechSession.Scene): Boolean =
        (scene == WKSpeechSession.Scene.CHAT || scene == WKSpeechSession.Scene.RECORD) && isAbMateSpeechAiSupport(connector)

    override fun observeDeviceSession(): Observable<WKSpeechSession> = deviceSessions.hide()

    /**
     * A session that is still held but already ended is reported as none.
     */
    override fun activeSession(): WKSpeechSession? = active.get()?.takeIf { it.isActive }

    override fun createAppSession(scene: WKSpeechSession.Scene, source: WKSpeechSession.Source?): WKSpeechSession {
        // Accepted only for CHAT or RECORD on a device with AI chat support, and only with the
        // device-command source or none.
        if (!isSupportAppScene(scene) || (source != null && source != WKSpeechSession.Source.DEVICE_CMD)) {
            throw WKUnsupportedException()
        }
        // The old session is removed and sends state 0 before the new one is set, so the device
        // sees 0 and then 1.
        active.getAndSet(null)?.end(notifyDevice = true)
        return Session(scene, WKSpeechSession.Origin.APP).also {
            active.set(it)
            connector.abMateManager.sendAIChatState(STATE_ON)
        }
    }

    fun release() {
        stateDisposable.dispose()
        active.getAndSet(null)?.end(notifyDevice = true)
    }

    private fun onDeviceState(state: Int) {
        if (state == STATE_ON) {
            // A repeated on state while a session is running is ignored, so no second session is
            // created.
            if (active.get()?.isActive == true) return
            val session = Session(WKSpeechSession.Scene.CHAT, WKSpeechSession.Origin.DEVICE)
            active.set(session)
            deviceSessions.onNext(session)
        } else {
            // Nothing is emitted when no session was held, so off states with no session stay
            // silent.
            active.getAndSet(null)?.let {
                it.end(notifyDevice = false)
                messageSubject.onNext(WKSpeechAiMessage(MESSAGE_LEAVE_SCENE))
            }
        }
    }

    private inner class Session(
        override val scene: WKSpeechSession.Scene,
        override val origin: WKSpeechSession.Origin,
    ) : WKSpeechSession {
        val startedAt = SystemClock.elapsedRealtime()

        @Volatile
        override var isActive: Boolean = true
            private set

        override val source: WKSpeechSession.Source get() = WKSpeechSession.Source.DEVICE_CMD

        override val format: WKSpeechSession.Format get() = WKSpeechSession.Format.OPUS(OPUS_FRAME_SIZE)

        /**
         * takeWhile checks isActive as each chunk arrives, so the stream completes on the first
         * chunk after the session ends.
         */
        override fun audio(): Observable<ByteArray> =
            connector.abMateRepository.observeSpeechAiRecordData().takeWhile { isActive }

        override fun release(reason: WKSpeechSession.Reason) {
            // The compare-and-set lets only the session still held end itself this way, so a stale
            // session cannot clear a newer one.
            if (active.compareAndSet(this, null)) end(notifyDevice = true)
        }

        fun end(notifyDevice: Boolean) {
            // A second end does nothing, so the off state is sent at most once per session.
            if (!isActive) return
            isActive = false
            if (notifyDevice) connector.abMateManager.sendAIChatState(STATE_OFF)
        }
    }

    private companion object {
        const val STATE_OFF = 0
        const val STATE_ON = 1
        const val OPUS_FRAME_SIZE = 80
        const val MESSAGE_LEAVE_SCENE = 10001
    }
}
