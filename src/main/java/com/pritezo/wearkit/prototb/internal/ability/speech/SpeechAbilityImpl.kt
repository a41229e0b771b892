/*
 * Turns the device's speech packets into app-facing sessions and AI messages. A single
 * subscription on the connector's packet stream sends scene-state packets (cmd 6/key 20) to
 * session open, close and exit handling, and AI-message packets (cmd 2/key 110) to phase changes
 * and messageSubject emissions. One AtomicReference slot holds the single active SpeechSession,
 * whether the app or the device opened it. Creation claims the slot with compareAndSet(null, …),
 * and sessions leave it through clearActive. A second subscription closes eligible sessions when
 * the connector leaves CONNECTED. The companion holds stateless send helpers, and release() stops
 * both subscriptions and finishes whatever session is active.
 */
package com.pritezo.wearkit.prototb.internal.ability.speech

import android.graphics.Point
import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiMessage
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.utils.FlagUtil
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._AiMessage
import com.pritezo.wearkit.prototb.internal.pb._SpeechSceneState
import com.pritezo.wearkit.prototb.internal.sendPacketOperation
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import timber.log.Timber

/**
 * cmd=6/key=20: scene state (_SpeechSceneState) pushed by the device.
 * cmd=2/key=110: device AI messages (_AiMessage), forwarded to the app via messageSubject.
 * cmd=6/key=21: scene state sent to the device; cmd=6/key=22: device reply to an open request.
 */
internal class SpeechAbilityImpl(
    private val connector: PbConnector,
    private val messageSubject: Subject<WKSpeechAiMessage>,
) : WKSpeechAiAbility.Session {

    companion object {
        internal const val TAG = "Pb#SpeechAbility"
        /**
         * Upper bound on how long requestSceneState waits for the device's cmd 6/key 22 reply
         * before failing.
         */
        const val OPEN_TIMEOUT_SECONDS = 5L

        /**
         * Codes 0, 1 and 2 pass through unchanged and every other code collapses to 255; for
         * example, 7 maps to 255.
         */
        fun mapReasonCode(code: Int): Int = when (code) {
            0 -> 0
            1 -> 1
            2 -> 2
            else -> 255
        }

        /**
         * Builds a CLOSE (state 0) scene state that carries the reject reason and sends it on cmd
         * 6/key 21. The result completes or fails with the send alone and waits for no device
         * reply.
         */
        fun sendSceneReject(connector: PbConnector, scene: WKSpeechSession.Scene, reason: WKSpeechSession.Reason): Completable {
            val packet = _SpeechSceneState.newBuilder()
                .setState(0)
                .setScene(scene.value)
                .setReason(reason.value)
                .build()
            return connector.sendPacketOperation(
                ProtocolPacket(
                    cmd = 6,
                    key = 21,
                    data = packet.toByteArray(),
                )
            )
        }

        /**
         * Sends the requested state for a scene and completes only when the first cmd 6/key 22
         * reply matches. It fails on a rejection, a mismatch, a timeout or a send error, and every
         * failure carries a numeric session code.
         */
        fun requestSceneState(connector: PbConnector, scene: WKSpeechSession.Scene, state: Int): Completable {
            val request = _SpeechSceneState.newBuilder()
                .setState(state)
                .setScene(scene.value)
                .build()

            // The reply listener is subscribed before the packet is sent, so a reply that follows
            // the send closely still reaches the filter.
            return Completable.create { emitter ->
                fun noOp() {}
                // Disposing the Completable tears down both the reply wait and the in-flight send.
                fun disposeBoth(responseDisposable: Disposable, sendDisposable: Disposable) {
                    responseDisposable.dispose()
                    sendDisposable.dispose()
                }

                // Device reply arrives on cmd=6/key=22
                val responseDisposable = connector.packetSubject
                    .filter { it.cmd == 6.toByte() && it.key == 22.toByte() }
                    .map { _SpeechSceneState.parseFrom(it.data) }
                    .map { reply ->
                        if (reply.state == request.state && reply.scene == request.scene) {
                            // The reply repeats both the requested state and the scene, so it
                            // counts as success.
                            reply
                        } else if (reply.state == 0 && reply.scene == request.scene) {
                            // A CLOSE reply for the same scene is a rejection. takeIf turns a
                            // mapped 0 into 255, so reason 0 gives 255, reason 2 stays 2, and
                            // reason 9 gives 255.
                            val mapped = mapReasonCode(reply.reason).takeIf { it != 0 } ?: 255
                            throw SpeechSessionException(
                                WKSpeechSession.Exception(mapped, "open rejected by device reason=${reply.reason}"))
                        } else {
                            // firstOrError takes only the first cmd 6/key 22 packet, so an
                            // unrelated reply fails at once with 252 instead of waiting for a
                            // better one. For example, a request of state 2 for scene 3 that gets
                            // state 1 for scene 3 fails here.
                            throw WKSpeechSession.Exception(
                                252,
                                "open reply mismatch expect state=${request.state} scene=${request.scene}" +
                                    ", got state=${reply.state} scene=${reply.scene}"
                            )
                        }
                    }
                    .firstOrError()
                    .timeout(OPEN_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .subscribe({ sceneState: _SpeechSceneState ->
                        if (!emitter.isDisposed) {
                            // The parsed reply is not used further; success only completes the
                            // emitter.
                            emitter.onComplete()
                        }
                    }, { error ->
                        if (!emitter.isDisposed) {
                            // Session exceptions keep their codes, while timeouts, parse errors
                            // and other failures become code 255 with the original message.
                            val openException = if (error is SpeechSessionException || error is WKSpeechSession.Exception) {
                                error
                            } else {
                                WKSpeechSession.Exception(255, error.message)
                            }
                            emitter.onError(openException)
                        }
                    })

                // The isDisposed guards mean that whichever path errors first, send or reply,
                // decides the error the caller sees.
                val sendDisposable = connector.sendPacketOperation(
                    ProtocolPacket(
                        cmd = 6,
                        key = 21,
                        data = request.toByteArray(),
                    )
                ).subscribe({ noOp() }, { error ->
                    if (!emitter.isDisposed) {
                        emitter.onError(WKSpeechSession.Exception(255, error.message))
                    }
                })

                // Runs when the subscriber disposes, so neither the listener nor the send outlives
                // the Completable.
                emitter.setCancellable { disposeBoth(responseDisposable, sendDisposable) }
            }
        }
    }

    // Device/App 共享同一单例槽位。
    private val activeSession = AtomicReference<SpeechSession?>()
    /**
     * Device-opened sessions are pushed here. With no observer, a device OPEN is ignored and no
     * session is created.
     */
    private val deviceSessionSubject = PublishSubject.create<WKSpeechSession>()
    /**
     * Holds the two subscriptions made in init, and release() disposes them.
     */
    private val disposables = CompositeDisposable()

    /**
     * Both subscriptions start as soon as the object is constructed, so packets are handled before
     * any session call.
     */
    init {
        disposables.add(
            connector.packetObservable
                // 只解析语音相关的包：cmd=6/key=20（scene 状态）与 cmd=2/key=110（AI 消息）
                .filter { packet ->
                    (packet.cmd == 6.toByte() && packet.key == 20.toByte()) ||
                            (packet.cmd == 2.toByte() && packet.key == 110.toByte())
                }
                .subscribe({ packet ->
                    when {
                        // The filter above lets only two packet kinds through, so any packet that
                        // is not cmd 6 is an AI message.
                        packet.cmd == 6.toByte() -> {
                            // A parse failure is logged and the packet dropped, which keeps the
                            // subscription alive for later packets.
                            val state = runCatching { _SpeechSceneState.parseFrom(packet.data) }
                                .getOrNull()
                            if (state == null) {
                                Timber.tag(TAG).w("parse SpeechSceneState fail")
                                return@subscribe
                            }
                            handleSceneState(state)
                        }

                        else -> {
                            val message = runCatching { _AiMessage.parseFrom(packet.data) }
                                .getOrNull()
                            if (message == null) {
                                Timber.tag(TAG).w("parse AiMessage fail")
                                return@subscribe
                            }
                            handleAiMessage(message)
                        }
                    }
                }, { Timber.tag(TAG).w(it, "speech observe error") })
        )
        // 连接掉线时，释放语音 session：
        // - App：仅 DEVICE_CMD 来源时清理
        // - Device：清理
        disposables.add(
            connector.observeConnectorState()
                .filter { it != ConnectorState.CONNECTED }
                .subscribe({
                    // With no active session, a disconnect needs no action.
                    val s = activeSession.get() ?: return@subscribe
                    // App sessions from sources other than DEVICE_CMD, such as PHONE_MIC, survive
                    // a disconnect, since they do not depend on the device.
                    if (s.origin == WKSpeechSession.Origin.APP &&
                        s.source != WKSpeechSession.Source.DEVICE_CMD) return@subscribe
                    Timber.tag(TAG).w("connector left CONNECTED, release session scene=${s.scene}")
                    // Code 253 marks the close as caused by the device disconnecting.
                    s.onDeviceClosed(253 /* onDeviceDisconnect */)
                }, { throwable -> Timber.tag(TAG).w(throwable, "connector state observe error") })
        )
    }

    override fun activeSession(): WKSpeechSession? = activeSession.get()

    /**
     * Returns null instead of throwing when the scene is unsupported, a session already exists,
     * the device is disconnected for a DEVICE_CMD source, or another creator wins the slot.
     */
    override fun createAppSession(scene: WKSpeechSession.Scene, source: WKSpeechSession.Source?): WKSpeechSession? {
        if (!isSupportAppScene(scene)) {
            Timber.tag(TAG).w("App create fail:unsupported scene=$scene")
            return null
        }
        if (activeSession.get() != null) {
            Timber.tag(TAG).w("App create fail:exist")
            return null
        }

        // A null source defaults to DEVICE_CMD, which then requires a CONNECTED connector.
        val resolvedSource = source ?: WKSpeechSession.Source.DEVICE_CMD
        if (resolvedSource == WKSpeechSession.Source.DEVICE_CMD &&
            connector.connector.state != ConnectorState.CONNECTED
        ) {
            Timber.tag(TAG).w("App create fail:disconnect")
            return null
        }

        val session = SpeechSession(
            connector = connector,
            origin = WKSpeechSession.Origin.APP,
            scene = scene,
            source = resolvedSource,
            clearActive = ::clearActive,
        )
        // The earlier null check can race with a device OPEN. compareAndSet makes exactly one
        // creator own the slot.
        if (!activeSession.compareAndSet(null, session)) {
            Timber.tag(TAG).w("App create fail:race")
            // The losing session never entered the slot, so it is released immediately.
            session.release(WKSpeechSession.Reason.UNKNOWN)
            return null
        }
        Timber.tag(TAG).i("App session create scene=$scene source=$resolvedSource")

        // 进入会话时重置阶段
        SpeechAbilityBase.phase.set(SpeechEndpoint.SOURCE)
        // Both phases are reset on entry, so a new app session starts at the SOURCE and TEXT
        // phases.
        DialAbility.phase.set(ContentType.TEXT)
        return session
    }

    /**
     * The slot is cleared only if it still holds this session, so a late-finishing old session
     * cannot evict a newer one.
     */
    private fun clearActive(session: SpeechSession) {
        activeSession.compareAndSet(session, null)
    }

    override fun isSupportAppScene(scene: WKSpeechSession.Scene): Boolean {
        if (!isConnectorFeatureSupported()) return false
        val deviceInfo = connector.deviceInfoManager.deviceInfo
        // The scene value selects a bit in the app mask; scene value 3 tests bit 1 shl 3 = 8 of
        // appSpeechScene.
        return FlagUtil.isFlagEnabled(deviceInfo.appSpeechScene, 1 shl scene.value)
    }

    override fun isSupportDeviceScene(scene: WKSpeechSession.Scene): Boolean {
        if (!isConnectorFeatureSupported()) return false
        val deviceInfo = connector.deviceInfoManager.deviceInfo
        // Same bit test as the app check, applied to the device's deviceSpeechScene mask.
        return FlagUtil.isFlagEnabled(deviceInfo.deviceSpeechScene, 1 shl scene.value)
    }

    /**
     * hide() exposes only the Observable side, so callers cannot push sessions into the subject.
     */
    override fun observeDeviceSession(): Observable<WKSpeechSession> = deviceSessionSubject.hide()

    /**
     * Returns 0 when there is no live session.
     */
    fun getActiveSessionDurationMs(): Long = getLiveSession()?.durationMs ?: 0L

    fun isActiveSessionPaused(): Boolean = getLiveSession()?.isPaused ?: false

    /**
     * Subscriptions are disposed before the active session is finished, and getAndSet empties the
     * slot in one step.
     */
    fun release() {
        disposables.dispose()
        activeSession.getAndSet(null)?.finish(WKSpeechSession.Reason.UNKNOWN, null)
    }

    /**
     * Device scene states: 0 closes, 1 and 2 open, and 255 exits; any other value is only logged.
     */
    private fun handleSceneState(state: _SpeechSceneState) {
        when (state.state) {
            // CLOSE
            0 -> {
                val scene = SpeechUtils.sceneOf(state.scene)
                val active = activeSession.get() ?: return
                // PHONE_MIC sessions use the phone's microphone, so a device CLOSE does not end
                // them.
                if (active.source == WKSpeechSession.Source.PHONE_MIC) {
                    // PHONE_MIC 会话忽略设备 CLOSE
                    Timber.tag(TAG).w("Ignore CLOSE for PHONE_MIC session scene=${active.scene}")
                    return
                }
                // An unknown or mismatched scene is only logged, and the active session is still
                // closed.
                if (scene == null) {
                    Timber.tag(TAG).w("CLOSE scene=${state.scene} active=${active.scene}")
                } else if (active.scene != scene) {
                    Timber.tag(TAG).w("CLOSE scene active=${active.scene} packet=$scene")
                }
                // The device's reason is normalized through mapReasonCode before reaching the
                // session.
                active.onDeviceClosed(mapReasonCode(state.reason))
            }

            // OPEN: 1 = SCO, 2 = CMD
            1, 2 -> {
                val scene = SpeechUtils.sceneOf(state.scene) ?: run {
                    Timber.tag(TAG).w("Device create fail:unknown scene=${state.scene}")
                    return
                }
                // Without an observer, nobody could accept a device session, so none is created.
                if (!deviceSessionSubject.hasObservers()) {
                    Timber.tag(TAG).w("Device create fail:no observer")
                    return
                }
                if (activeSession.get() != null) {
                    Timber.tag(TAG).w("Device create fail:exist")
                    return
                }

                // State 1 opens over SCO and state 2 opens through command packets.
                val source = if (state.state == 1) {
                    WKSpeechSession.Source.DEVICE_SCO
                } else {
                    WKSpeechSession.Source.DEVICE_CMD
                }

                val session = SpeechSession(
                    connector = connector,
                    origin = WKSpeechSession.Origin.DEVICE,
                    scene = scene,
                    source = source,
                    clearActive = ::clearActive,
                )
                if (activeSession.compareAndSet(null, session)) {
                    Timber.tag(TAG).i("Device session create scene=$scene source=$source")

                    DialAbility.phase.set(ContentType.TEXT)
                    SpeechAbilityBase.phase.set(SpeechEndpoint.SOURCE)

                    // The session is emitted only after it owns the slot, so observers never see a
                    // session that lost the race.
                    deviceSessionSubject.onNext(session)
                } else {
                    Timber.tag(TAG).w("Device create fail:race")
                    // 新建 session 未进入活动槽位，直接 finish
                    session.finish(WKSpeechSession.Reason.UNKNOWN, null)
                }
            }

            // EXIT
            255 -> {
                val scene = SpeechUtils.sceneOf(state.scene)
                val active = activeSession.get()
                // The active session's scene wins over the packet's scene, and the packet scene is
                // used only when nothing is active.
                val resolved = active?.scene ?: scene
                if (scene == null) {
                    Timber.tag(TAG).w("EXIT scene=${state.scene} active=${active?.scene}")
                } else if (active != null && active.scene != scene) {
                    // 与当前活动会话不一致时以活动会话的 scene 为准
                    Timber.tag(TAG).w("EXIT scene active=${active.scene} packet=$scene → use active")
                }
                // The active session is closed with reason 0 before the exit message is sent.
                active?.onDeviceClosed(0)

                if (resolved != null) {
                    // Message 10001 tells the app which scene exited; without any resolvable
                    // scene, nothing is emitted.
                    messageSubject.onNext(
                        WKSpeechAiMessage(10001, resolved),
                    )
                } else {
                    Timber.tag(TAG).w("EXIT no scene raw=${state.scene}")
                }
            }

            else -> Timber.tag(TAG).w("ignore speech state=${state.state}")
        }
    }

    private fun handleAiMessage(message: _AiMessage) {
        // AI message types 0 to 3 each update shared phase or translation state and may notify the
        // app.
        when (message.type) {
            // Type 0 moves the speech phase to TARGET and emits message 601.
            0 -> {
                SpeechAbilityBase.phase.set(SpeechEndpoint.TARGET)
                messageSubject.onNext(WKSpeechAiMessage(601))
            }

            1 -> {
                val peerShape = message.shape
                // Both the preview size the device sent and the device's own shape must be valid.
                // If either is not, the dial is aborted and the app hears nothing.
                if (!SpeechUtils.isPreviewSizeValid(peerShape.width, peerShape.height)) {
                    Timber.tag(TAG).w("DIAL_GENERATE_IMAGE invalid preview=${peerShape.width}x${peerShape.height}")
                    DialAbility.sendAbort(connector)
                    return
                }

                val deviceShape = connector.deviceInfoManager.deviceInfo.shape
                if (!SpeechUtils.isPreviewSizeValid(deviceShape.width, deviceShape.height)) {
                    Timber.tag(TAG).w("DIAL_GENERATE_IMAGE invalid device shape=${deviceShape.width}x${deviceShape.height}")
                    DialAbility.sendAbort(connector)
                    return
                }
                // The peer's preview size is cached, but message 501 carries the device's own
                // shape.
                DialAbility.cachePreviewSize(peerShape.width, peerShape.height)
                messageSubject.onNext(
                    WKSpeechAiMessage(501, Point(deviceShape.width, deviceShape.height)),
                )
            }

            2 -> {
                // Type 2 switches the dial phase to DIAL and emits message 502.
                DialAbility.phase.set(ContentType.DIAL)
                messageSubject.onNext(WKSpeechAiMessage(502))
            }

            3 -> {
                // Type 3 stores the language pair without notifying the app. The log masks each
                // code to its low byte and prints it as two hex digits.
                TranslateAbility.setLangCodes(message.langSrc, message.langDst)
                Timber.tag(TAG).i(
                    "translate lang src=0x%02X dst=0x%02X",
                    message.langSrc and 0xFF,
                    message.langDst and 0xFF,
                )
            }

            else -> Timber.tag(TAG).w("unknown AiMessage type=${message.type}")
        }
    }

    /**
     * Ability flag 38 gates both scene-support checks; without it, every scene reports
     * unsupported.
     */
    private fun isConnectorFeatureSupported(): Boolean {
        return PbDeviceAbility.isAbilityFlagSet(
            connector.deviceInfoManager.deviceInfo,
            "connector.configFeature.getDeviceInfo().ability",
            38,
        )
    }

    /**
     * Returns the active session only while it is live, otherwise null.
     */
    fun getLiveSession(): SpeechSession? {
        // A session still in the slot but no longer active is treated as absent.
        val session = activeSession.get() ?: return null
        return if (session.isActive) session else null
    }
}
