/*
 * Keeps at most one live speech session, whether the app or the device created it, in a single
 * atomic slot. A device-info subscription chooses a new-protocol controller, an old-protocol
 * controller or none. Whenever that choice changes, it releases the current session and controller
 * and builds the new one. Device packets reach the controller listener below and become session
 * creation, closing, exit messages and record-pause echoes, while app code goes through
 * createAppSession. Each session is handed clearActive, which empties the slot only if it still
 * holds that session and restores the dial text-send state.
 */
package com.pritezo.fitcloud.sdk.internal.ability.speech

import com.pritezo.fitcloud.sdk.apis.ability.speech.FcSpeechAiAbility
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechAiMessage
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechSession
import com.pritezo.fitcloud.sdk.v2.features.ByteTriple
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.utils.FlagUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import timber.log.Timber
import java.util.concurrent.atomic.AtomicReference

/**
 * 管理 APP 与手表发起的语音会话
 */
class SpeechSessionManager(
    val connector: FcConnectorImpl,
    private val messageSubject: Subject<FcSpeechAiMessage>,
) : FcSpeechAiAbility.Session {
    companion object {
        const val TAG = "Fc#SpeechAbility"
    }

    /**
     * Replaced only by the device-info subscription. It is null when neither speech feature is
     * supported, which makes configure a no-op and blocks DEVICE_CMD app sessions.
     */
    @Volatile
    private var controller: SpeechController? = null

    /**
     * Every creation path claims this slot with compareAndSet(null, session), so when two creators
     * race only one wins; the loser releases the session it built.
     */
    private val activeSession = AtomicReference<SpeechSessionImpl2?>(null)

    /**
     * Sessions are created from device packets only while this has a subscriber, so callers must
     * subscribe through observeDeviceSession before the device starts a session.
     */
    private val deviceSessionSubject: PublishSubject<FcSpeechSession> = PublishSubject.create()

    private val disposables = CompositeDisposable()

    /**
     * Starts at NONE, so a device with neither speech feature causes no rebuild on the first
     * emission. Repeated emissions of the same kind are skipped.
     */
    @Volatile
    private var controllerKind = ControllerKind.NONE

    /**
     * Passed to whichever controller is built; it maps device packets onto the active-session
     * slot.
     */
    private val deviceCallback = object : SpeechController.ControllerListener {
        override fun onDeviceCreate(controller: SpeechController, scene: FcSpeechSession.Scene, source: FcSpeechSession.Source) {
            if (!deviceSessionSubject.hasObservers()) {
                Timber.tag(TAG).w("Device create fail:no observer")
                return
            }
            if (activeSession.get() != null) {
                Timber.tag(TAG).w("Device create fail:exist")
                return
            }
            val session = SpeechSessionImpl2(connector, FcSpeechSession.Origin.DEVICE, scene, source, controller, this@SpeechSessionManager::clearActive)
            // The earlier get() check is only a fast path; this compareAndSet decides the winner.
            if (activeSession.compareAndSet(null, session)) {
                Timber.tag(TAG).i("Device session create")
                // Dial state is reset for every new session, and text sending is then disabled for
                // any device-created DIAL session, whatever its source.
                SpeechDialAbility.STATE.reset()
                if (scene == FcSpeechSession.Scene.DIAL) {
                    SpeechDialAbility.STATE.disableTextSend()
                }
                deviceSessionSubject.onNext(session)
            } else {
                Timber.tag(TAG).w("Device create fail:race")
                session.release()
            }
        }

        // A scene that is missing or differs from the packet's is only logged; the active session
        // is closed with the device's code either way.
        override fun onDeviceClose(code: Int, scene: FcSpeechSession.Scene?) {
            val active = activeSession.get() ?: return
            if (scene == null) {
                Timber.tag(TAG).w("CLOSE scene=null active=${active.scene}")
            } else if (active.scene != scene) {
                Timber.tag(TAG).w("CLOSE scene active=${active.scene} packet=$scene")
            }
            active.closeByDevice(code)
        }

        override fun onDeviceExit(scene: FcSpeechSession.Scene?) {
            val active = activeSession.get()
            // The active session's scene wins over the packet's. For example, an active RECORD
            // session plus an EXIT carrying CHAT emits message 10001 with RECORD. With no session
            // and no scene, nothing is emitted.
            val resolved = active?.scene ?: scene
            if (scene == null) {
                Timber.tag(TAG).w("EXIT scene=null active=${active?.scene}")
            } else if (active != null && active.scene != scene) {
                Timber.tag(TAG).w("EXIT scene active=${active.scene} packet=$scene → use active")
            }
            // EXIT 不携带错误码，按 0 关闭
            active?.closeByDevice(0)
            if (resolved != null) {
                messageSubject.onNext(FcSpeechAiMessage(10001, resolved))
            } else {
                Timber.tag(TAG).w("EXIT no scene")
            }
        }

        // Reports the active session's source, converted by sourceToInt, and its scene value; (0,
        // 0) when no session is active.
        override fun getSessionState(): ByteTriple {
            val active = activeSession.get()
            if (active != null) {
                return ByteTriple(SpeechMessageHandler.sourceToInt(active.source), active.scene.value)
            } else {
                return ByteTriple(0, 0)
            }
        }

        // A pause from the device updates the record session, then sends the state back with its
        // current duration. Pauses are ignored when the active session is not a record scene.
        override fun onRecordPause(paused: Boolean) {
            val record = activeRecordSession()
            if (record == null) {
                Timber.tag(TAG).w("ignore record pause notify: no record session")
                return
            }
            record.setPaused(paused)
            val durationMs = record.durationMs
            Timber.tag(TAG).i("device record pause=$paused durationMs=$durationMs")
            // The subscription is not added to disposables, and a failure is only logged.
            configure(paused, durationMs).subscribe(
                {},
                { e -> Timber.tag(TAG).w(e, "echo record pause failed") }
            )
        }
    }

    init {
        // startWithItem applies the current device info at once rather than waiting for the first
        // change.
        disposables.add(
            connector.featureConfigOf()
                .observerDeviceInfo()
                .startWithItem(connector.featureConfigOf().deviceInfo)
                .subscribe { info ->
                    val kind = when {
                        // NEW is checked first, so a device reporting both speech features gets
                        // the new-protocol controller.
                        info.isSupportFeature(FcDeviceInfo.Feature.SPEECH_AI_NEW) -> ControllerKind.NEW
                        info.isSupportFeature(FcDeviceInfo.Feature.SPEECH_AI_OLD) -> ControllerKind.OLD
                        else -> ControllerKind.NONE
                    }
                    if (kind == controllerKind) return@subscribe
                    controllerKind = kind
                    FcSpeechSession.Scene.values().forEach { scene ->
                        Timber.tag(TAG).i("app scene:${scene}=>${isSupportAppScene(scene)}")
                        Timber.tag(TAG).i("device scene:${scene}=>${isSupportDeviceScene(scene)}")
                    }

                    // The session was built around the old controller, so it is released with
                    // UNKNOWN before that controller is released and replaced.
                    activeSession.getAndSet(null)?.release(FcSpeechSession.Reason.UNKNOWN)
                    controller?.release()
                    controller = when (kind) {
                        ControllerKind.NEW -> SpeechSessionImpl(connector, deviceCallback, messageSubject)
                        ControllerKind.OLD -> DeviceSpeechController(connector, deviceCallback, messageSubject)
                        ControllerKind.NONE -> null
                    }
                    Timber.tag(TAG).i("controller:$controller kind=$kind")
                }
        )

        // Every emitted state other than CONNECTED triggers this check, not just the first.
        disposables.add(
            connector.observerConnectorState()
                .filter { it != ConnectorState.CONNECTED }
                .subscribe(
                    { _ ->
                        val current = activeSession.get() ?: return@subscribe
                        if (current.origin == FcSpeechSession.Origin.APP &&
                            current.source != FcSpeechSession.Source.DEVICE_CMD) {
                            // APP 发起且不走指令通路的会话，跳过
                            return@subscribe
                        }
                        // Device-origin sessions and APP sessions on DEVICE_CMD are closed here
                        // with code 253.
                        Timber.tag(TAG).w("connector left CONNECTED, release session scene=${current.scene}")
                        current.closeByDevice(253)
                    },
                    { e -> Timber.tag(TAG).w(e, "connector state observe error") }
                )
        )
    }

    override fun activeSession(): FcSpeechSession? {
        return activeSession.get()
    }

    /**
     * Returns null when the scene is unsupported, a session already exists, or a DEVICE_CMD source
     * lacks a connection or a controller. Other sources may proceed with a null controller.
     */
    override fun createAppSession(scene: FcSpeechSession.Scene, source: FcSpeechSession.Source?): FcSpeechSession? {
        if (!isSupportAppScene(scene)) {
            Timber.tag(TAG).w("App create fail:un support")
            return null
        }
        if (activeSession.get() != null) {
            Timber.tag(TAG).w("App create fail:exist")
            return null
        }
        // A null source becomes DEVICE_SCO when the device supports SPEECH_SCO, otherwise
        // DEVICE_CMD.
        val resolvedSource = source ?: if (connector.featureConfig.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SPEECH_SCO)) {
            FcSpeechSession.Source.DEVICE_SCO
        } else {
            FcSpeechSession.Source.DEVICE_CMD
        }
        if (resolvedSource == FcSpeechSession.Source.DEVICE_CMD && connector.connector.getState() != ConnectorState.CONNECTED) {
            Timber.tag(TAG).w("App create fail:disconnect")
            return null
        }
        val localController = controller
        if (resolvedSource == FcSpeechSession.Source.DEVICE_CMD && localController == null) {
            Timber.tag(TAG).w("App create fail:no controller")
            return null
        }
        val session = SpeechSessionImpl2(connector, FcSpeechSession.Origin.APP, scene, resolvedSource, localController, this::clearActive)
        // Same compareAndSet rule as device creation: only a caller that finds the slot empty
        // keeps its session.
        if (activeSession.compareAndSet(null, session)) {
            Timber.tag(TAG).i("App session create source=$resolvedSource")
            SpeechDialAbility.STATE.reset()
            if (scene == FcSpeechSession.Scene.DIAL &&
                resolvedSource != FcSpeechSession.Source.PHONE_MIC) {
                // APP 发起拨号时禁用文字发送，手机麦克风拨号除外
                SpeechDialAbility.STATE.disableTextSend()
            }
            return session
        } else {
            Timber.tag(TAG).w("App create fail:race")
            session.release()
            return null
        }
    }

    override fun observeDeviceSession(): Observable<FcSpeechSession> {
        // hide() keeps callers from casting back to the subject and pushing sessions.
        return deviceSessionSubject.hide()
    }

    override fun isSupportAppScene(scene: FcSpeechSession.Scene): Boolean {
        val fc = connector.featureConfig
        val di = fc.deviceInfo
        val ds = fc.deviceSettings
        if (di.isSupportFeature(FcDeviceInfo.Feature.SPEECH_AI_NEW)) {
            // Only new-protocol devices allow app sessions. Each scene is one bit of the palette
            // mode: scene value 2 checks mask 1 shl 2 = 4. A null palette mode yields false.
            return ds.getPaletteMode()?.let { FlagUtil.isFlagEnabled(it, 1 shl scene.value) } == true
        }
        return false
    }

    override fun isSupportDeviceScene(scene: FcSpeechSession.Scene): Boolean {
        val fc = connector.featureConfig
        val di = fc.deviceInfo
        val ds = fc.deviceSettings
        when {
            di.isSupportFeature(FcDeviceInfo.Feature.SPEECH_AI_NEW) -> {
                // Without a sedentary mode, support falls back to per-scene features; only CHAT,
                // RECORD and CALL_RECORD can be true.
                val sedentary = ds.getSedentaryMode() ?: return when (scene) {
                    FcSpeechSession.Scene.CHAT -> di.isSupportFeature(FcDeviceInfo.Feature.AI_CHAT)
                    FcSpeechSession.Scene.RECORD -> di.isSupportFeature(FcDeviceInfo.Feature.AI_RECORD)
                    FcSpeechSession.Scene.CALL_RECORD -> di.isSupportFeature(FcDeviceInfo.Feature.AI_CALL_RECORD)
                    else -> false
                }

                // The scene value selects a bit, e.g. value 3 tests mask 8.
                return FlagUtil.isFlagEnabled(sedentary, 1 shl scene.value)
            }

            di.isSupportFeature(FcDeviceInfo.Feature.SPEECH_AI_OLD) -> {
                // Old-protocol devices always allow ASK and TRANSLATE. DIAL is allowed only when
                // the project's last four characters are "8544" or "8546", e.g. project "AB8546".
                val project = di.project.takeLast(4)
                return when (scene) {
                    FcSpeechSession.Scene.ASK -> true
                    FcSpeechSession.Scene.TRANSLATE -> true
                    FcSpeechSession.Scene.DIAL -> project == "8544" || project == "8546"
                    else -> false
                }
            }

            else -> return false
        }
    }

    fun isRecordPaused(): Boolean {
        return activeRecordSession()?.isPaused ?: false
    }

    /**
     * Yields the active session only if it is a record scene, so pause and duration queries ignore
     * other scenes.
     */
    internal fun activeRecordSession(): SpeechSessionImpl2? {
        return activeSession.get()?.takeIf { it.isRecordScene }
    }

    /**
     * Subscriptions are disposed first so no new controller can be built during release. The
     * session is then released without a reason.
     */
    fun dispose() {
        disposables.dispose()
        controller?.release()
        activeSession.getAndSet(null)?.release()
    }

    /**
     * compareAndSet keeps a finished session from clearing a newer one. Dial text sending is
     * restored only for DIAL sessions not on PHONE_MIC.
     */
    internal fun clearActive(session: SpeechSessionImpl2) {
        activeSession.compareAndSet(session, null)
        if (session.scene == FcSpeechSession.Scene.DIAL &&
            session.source != FcSpeechSession.Source.PHONE_MIC) {
            // 手机麦克风 DIAL 未禁用文字发送，无需恢复
            SpeechDialAbility.STATE.reset(connector)
        }
    }

    /**
     * 0 when no record session is active.
     */
    fun recordDurationMs(): Long {
        return activeRecordSession()?.durationMs ?: 0L
    }

    fun setRecordPaused(paused: Boolean): Completable {
        // Bit 1 of the extended flags gates pausing; both refusals use code 254.
        if (!FlagUtil.isFlagEnabled(connector.featureConfig.deviceSettings.getExtendedFlags(), 1)) {
            return Completable.error(FcSpeechSession.Exception(254, "Pause not supported"))
        }
        val record = activeRecordSession()
        if (record == null) {
            return Completable.error(FcSpeechSession.Exception(254, "No active record session"))
        }
        // The local paused flag changes before the returned Completable is subscribed, so it stays
        // changed even if sending fails.
        record.setPaused(paused)
        return configure(paused, record.durationMs)
    }

    fun configure(paused: Boolean, durationMs: Long): Completable {
        // With no controller this completes at once without sending anything.
        return controller?.configure(paused, durationMs) ?: Completable.complete()
    }

    private enum class ControllerKind { NEW, OLD, NONE }
}
