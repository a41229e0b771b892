/*
 * Exposes the speech AI ability for one connector. Each sub-ability is built on first access and
 * first forces creation of the shared session, which is constructed with the same messageSubject
 * that observeMessage returns. Support depends on an ability flag in the device info, and the
 * player is a stub that reports no support. reset() releases the session only if it was created
 * and puts the static phase holders back to their starting values.
 */
package com.pritezo.wearkit.prototb.internal.ability.speech

import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiMessage
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiSDK
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.isAbilityFlagSet
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * AI SDK suggest + capability gating. Speech sub-abilities
 * (ChatAbility/RecordAbility/AskAbility/DialAbility/TranslateAbility) are created lazily,
 * together with the shared session and an unsupported [player].
 */
internal class SpeechAiAbilityImpl(
    private val connector: PbConnector,
) : WKSpeechAiAbility {

    /**
     * Serialized so emissions from several producers, such as the session and AskAbility, are
     * delivered one at a time.
     */
    internal val messageSubject: Subject<WKSpeechAiMessage> by lazy {
        PublishSubject.create<WKSpeechAiMessage>().toSerialized()
    }

    /**
     * Kept as a Lazy object, not only a delegate, so reset() can check isInitialized() without
     * creating a session.
     */
    private val sessionLazy: Lazy<SpeechAbilityImpl> = lazy {
        SpeechAbilityImpl(connector, messageSubject)
    }

    override val session: SpeechAbilityImpl by sessionLazy

    override val chat: ChatAbility by lazy {
        ensureSession()
        ChatAbility(connector)
    }

    override val record: RecordAbility by lazy {
        ensureSession()
        RecordAbility(session)
    }

    override val ask: AskAbility by lazy {
        ensureSession()
        AskAbility(connector, messageSubject)
    }

    override val translate: TranslateAbility by lazy {
        ensureSession()
        TranslateAbility(connector)
    }

    override val dial: DialAbility by lazy {
        ensureSession()
        DialAbility(connector)
    }

    /**
     * On-device playback for protocol TB is not implemented: [WKSpeechAiAbility.Player.isSupport]
     * returns false and all other methods throw [WKUnsupportedException].
     */
    override val player: WKSpeechAiAbility.Player = UnsupportedPlayer

    /**
     * Recomputed on every access from the AI SDK list the device reports.
     */
    override val suggestAiSDKs: List<WKSpeechAiSDK> get() {
        return SpeechUtils.supportedSdks(connector.configFeature.deviceInfo.aiSDKs)
    }

    override fun setAiSDKInitResult(
        success: Boolean,
        aiSDK: WKSpeechAiSDK,
    ): Completable {
        // Both arguments are ignored and the Completable completes at once.
        return Completable.complete()
    }

    override fun isSupport(): Boolean {
        return isAbilityFlagSet(
            connector.configFeature.deviceInfo,
            "connector.configFeature.getDeviceInfo().ability",
            38,
        )
    }

    override fun observeMessage(): Observable<WKSpeechAiMessage> {
        ensureSession()
        // hide() keeps callers from casting back to the Subject and emitting into it.
        return messageSubject.hide()
    }

    /**
     * Reset shared speech state that is not owned by a sub-ability:
     * translation lang override, the session (if created) and the phases.
     */
    internal fun reset() {
        TranslateAbility.clearLang()
        if (sessionLazy.isInitialized()) {
            sessionLazy.value.release()
        }
        // These phases are static state shared beyond one sub-ability, so they are restored here.
        SpeechAbilityBase.phase.set(SpeechEndpoint.SOURCE)
        DialAbility.phase.set(ContentType.TEXT)
    }

    /**
     * Creates the session, which shares [messageSubject], before a sub-ability or
     * [observeMessage] is used.
     */
    private fun ensureSession() {
        // Reading the delegated property is what runs sessionLazy's initializer.
        session
    }

    private object UnsupportedPlayer : WKSpeechAiAbility.Player {

        override fun isSupport(scene: WKSpeechSession.Scene): Boolean {
            return false
        }

        override fun write(
            pcm: ByteArray,
            isLast: Boolean,
        ) {
            throw WKUnsupportedException()
        }

        override fun start(
            channelCount: Int,
            sampleRate: Int,
        ) {
            throw WKUnsupportedException()
        }

        override fun stop() {
            throw WKUnsupportedException()
        }
    }
}
