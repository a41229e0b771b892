package com.pritezo.fitcloud.sdk.internal.ability.speech

import com.pritezo.fitcloud.sdk.model.speech.FcSpeechSession
import com.pritezo.fitcloud.sdk.v2.features.ByteTriple
import io.reactivex.rxjava3.core.Completable

/**
 * The command channel of the speech sessions with the watch: opens and closes a scene's audio
 * stream, sets the recording's pause and silence time, and reports what the watch does through
 * its [ControllerListener]. Two generations exist: [DeviceSpeechController] (older watches, one
 * message per action) and [SpeechSessionImpl] (a state channel, feature 589).
 */
internal interface SpeechController {

    fun open(scene: FcSpeechSession.Scene, source: FcSpeechSession.Source): Completable

    fun close(scene: FcSpeechSession.Scene, reason: FcSpeechSession.Reason): Completable

    fun configure(enabled: Boolean, timeoutMs: Long): Completable

    fun release()

    /**
     * What the watch did. The session manager implements the first five; the others are the
     * names the two controller generations report under, each handed on to one of the five.
     */
    interface ControllerListener {
        /** The watch opened a session of [scene] with audio from [source]. */
        fun onDeviceCreate(controller: SpeechController, scene: FcSpeechSession.Scene, source: FcSpeechSession.Source)

        /** The watch closed the session of [scene]; [code] 0 is a normal end, others an error. */
        fun onDeviceClose(code: Int, scene: FcSpeechSession.Scene?)

        /** The watch left [scene] altogether. */
        fun onDeviceExit(scene: FcSpeechSession.Scene?)

        /** The state the phone reports when the watch asks: (source, scene), (0, 0) when idle. */
        fun getSessionState(): ByteTriple

        /** The watch paused or resumed the recording. */
        fun onRecordPause(paused: Boolean)

        /** Older watches: a scene's page was left (102 ask, 122 dial). */
        fun onSceneRequest(scene: FcSpeechSession.Scene) = onDeviceExit(scene)

        /** Older watches: a scene's recording starts. */
        fun onDeviceCommand(controller: SpeechController, scene: FcSpeechSession.Scene, source: FcSpeechSession.Source) =
            onDeviceCreate(controller, scene, source)

        /** Older watches: a scene's recording stops. */
        fun onDeviceScene(code: Int, scene: FcSpeechSession.Scene) = onDeviceClose(code, scene)

        /** State channel: the watch opened a session. */
        fun onSessionOpen(controller: SpeechController, scene: FcSpeechSession.Scene, source: FcSpeechSession.Source) =
            onDeviceCreate(controller, scene, source)

        /** State channel: the watch closed the session with [code]. */
        fun onSessionStart(code: Int, scene: FcSpeechSession.Scene?) = onDeviceClose(code, scene)

        /** State channel: the watch left the scene. */
        fun onSessionEnd(scene: FcSpeechSession.Scene?) = onDeviceExit(scene)

        /** State channel: the watch paused (true) or resumed the audio. */
        fun onAudioState(paused: Boolean) = onRecordPause(paused)

        /** State channel: the state to report, see [getSessionState]. */
        fun getCurrentStateAction(): ByteTriple = getSessionState()
    }
}

/** Whether a session must, may or must not send its open and close through the controller. */
internal enum class ExecuteCmdMode { MUST, TRY, NEVER }

/** Where the AI dial flow stands: the recognized text, the generated image, the dial. */
internal enum class SpeechPhase { TEXT, IMAGE, DIAL }
