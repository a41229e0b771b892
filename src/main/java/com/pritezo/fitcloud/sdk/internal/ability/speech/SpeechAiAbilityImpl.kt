/*
 * Exposes the watch's speech AI features through one entry point that builds each sub-ability only
 * on first use and shares one message stream among them. The session manager and the ask ability
 * both receive that stream. The accessors for translate, record, dial and ask, and observeMessage,
 * create the session manager before anything else. Whether speech AI is supported, and which AI
 * SDKs are suggested, is read from the connector's feature config. release clears static language
 * and dial state, then tears down only the parts already built.
 */
package com.pritezo.fitcloud.sdk.internal.ability.speech

import com.pritezo.fitcloud.sdk.apis.ability.speech.FcSpeechAiAbility
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechAiMessage
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechAiSDK
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.wearkit.base.utils.FlagUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import kotlin.Lazy
import kotlin.ReplaceWith

class SpeechAiAbilityImpl(private val connector: FcConnectorImpl) : FcSpeechAiAbility {

    /**
     * A serialized PublishSubject lets several sources emit from different threads without
     * breaking the stream's ordering rules. It keeps no history, so a subscriber gets only
     * messages sent after it subscribes.
     */
    private val messageSubjectLazy: Lazy<Subject<FcSpeechAiMessage>> = lazy {
        PublishSubject.create<FcSpeechAiMessage>().toSerialized()
    }

    private val sessionLazy: Lazy<SpeechSessionManager> = lazy {
        SpeechSessionManager(connector, getMessageSubject())
    }

    private val translateLazy: Lazy<SpeechTranslateAbility> = lazy {
        // Reading the session value makes sure the session manager exists before this ability is
        // built; the value itself is not used here.
        sessionLazy.value
        SpeechTranslateAbility(connector)
    }

    private val recordLazy: Lazy<SpeechAiRecordImpl> = lazy {
        // Record is the only sub-ability that also receives the session manager itself.
        sessionLazy.value
        SpeechAiRecordImpl(connector, sessionLazy.value)
    }

    private val dialLazy: Lazy<SpeechDialAbility> = lazy {
        sessionLazy.value
        SpeechDialAbility(connector)
    }

    private val askLazy: Lazy<SpeechAskAbility> = lazy {
        sessionLazy.value
        SpeechAskAbility(connector, getMessageSubject())
    }

    private val chatLazy: Lazy<SpeechChatAbility> = lazy {
        // Chat and player never touch the session, so using only them never creates it.
        SpeechChatAbility(connector)
    }

    private val playerLazy: Lazy<SpeechAiPlayerImpl> = lazy {
        SpeechAiPlayerImpl(connector)
    }

    override val isSupport: Boolean
        get() {
            val deviceInfo = connector.featureConfig.deviceInfo
            // True when the device reports either the new or the old speech AI feature.
            return deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SPEECH_AI_NEW) ||
                    deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SPEECH_AI_OLD)
        }

    override val session: FcSpeechAiAbility.Session
        get() = sessionLazy.value

    override val player: FcSpeechAiAbility.Player
        get() = playerLazy.value

    override val record: FcSpeechAiAbility.Record
        get() = recordLazy.value

    override val dial: FcSpeechAiAbility.Dial
        get() = dialLazy.value

    override val translate: FcSpeechAiAbility.Translate
        get() = translateLazy.value

    override val ask: FcSpeechAiAbility.Ask
        get() = askLazy.value

    override val chat: FcSpeechAiAbility.Chat
        get() = chatLazy.value

    // region message and unstandardized API --------------------------------------------------------------------

    override fun observeMessage(): Observable<FcSpeechAiMessage> {
        // The session is created first, so it is already wired to the subject when a subscriber
        // arrives. hide() returns an Observable that callers cannot cast back to emit into it.
        sessionLazy.value
        return getMessageSubject().hide()
    }

    @Deprecated("Use setAiSDKInitResult(success, aiSDK) instead", ReplaceWith("setAiSDKInitResult(initSuccess, sdk)"))
    override fun setAiSDKInitResult(sdk: FcSpeechAiSDK, initSuccess: Boolean): Completable {
        return super.setAiSDKInitResult(sdk, initSuccess)
    }

    override fun setAiSDKInitResult(success: Boolean, aiSDK: FcSpeechAiSDK?): Completable {
        // Only the success flag is sent to the watch; aiSDK is not passed on.
        return connector.settingsFeature.sendInitMltSDKResult(success)
    }

    override val suggestAiSDKs: List<FcSpeechAiSDK> get() {
        val deviceFeatureConfig = connector.featureConfig
        val byteConfig = deviceFeatureConfig.byteConfig
        val flags = byteConfig.flags
        // When byte flags exist, each check that passes adds its SDK in a fixed order. For
        // example, if only the 0x01 and 0x04 checks pass, the list is [STAR_BURST, EYE_EAR].
        // Without flags, only devices reporting SPEECH_AI_NEW get STAR_BURST, and all others get
        // an empty list.
        if (flags != null) {
            return buildList {
                if (FlagUtil.isFlagEnabled(flags, 0x01)) {
                    add(FcSpeechAiSDK.STAR_BURST)
                }
                if (FlagUtil.isFlagEnabled(flags, 0x02)) {
                    add(FcSpeechAiSDK.MLT_CLOUD)
                }
                if (FlagUtil.isFlagEnabled(flags, 0x04)) {
                    add(FcSpeechAiSDK.EYE_EAR)
                }
            }
        } else {
            val deviceInfo = deviceFeatureConfig.deviceInfo
            if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SPEECH_AI_NEW)) {
                return listOf(FcSpeechAiSDK.STAR_BURST)
            }
            return emptyList()
        }
    }
// endregion ------------------------------------------------------------------------------------------

    fun getMessageSubject(): Subject<FcSpeechAiMessage> {
        return messageSubjectLazy.value
    }

    fun release() {

        // Language and dial state live in static members, so they are cleared even if those
        // abilities were never created.
        SpeechTranslateAbility.setLang(null)
        SpeechAiRecordImpl.setLang(null)
        SpeechDialAbility.STATE.reset()

        // The isInitialized checks keep release from building a session or player only to tear it
        // down.
        if (sessionLazy.isInitialized()) {
            sessionLazy.value.dispose()
        }

        if (playerLazy.isInitialized()) {
            playerLazy.value.release()
        }
    }

    fun ensureSession() {
        // Reading the lazy value creates the session manager if it does not exist yet; later calls
        // have no further effect.
        sessionLazy.value
    }

    companion object {
        /** The text size limits of the connected watch. */
        internal val RESOLVER: SpeechTextSupport get() = SpeechTextSupport

        fun getSpeechDataSize(connector: FcConnectorImpl): Int {
            val size = connector.featureConfig.byteConfig.speechDataSize()
            if (size == -1) {
                // The device config gives no value, so choose a default by firmware
                val deviceInfo = connector.featureConfig.deviceInfo
                // For this project, a patch ending "0000" together with an app ending "105" gives
                // 382, and any other ending of either gives 1200. Every other project gets 382.
                if (deviceInfo.project == "00000000880D" &&
                    (deviceInfo.patch.takeLast(4) != "0000" || deviceInfo.app.takeLast(3) != "105")
                ) {
                    return 1200
                }
                return 382
            }
            // A size given by the device config is returned unchanged.
            return size
        }
    }

}
