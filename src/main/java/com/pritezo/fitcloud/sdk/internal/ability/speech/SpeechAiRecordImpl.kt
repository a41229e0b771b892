/*
 * Exposes the recording state and controls of a speech session. Duration, pause and resume go
 * through SpeechSessionManager, while pause and text support are read from flags 1 and 2 of the
 * device's extended flags via FlagUtil. Text is sent through the connector's settings feature with
 * code 0 and the byte limit from SpeechAiAbilityImpl.RESOLVER. The language lives in the
 * companion, so every instance shares it; it is set or cleared through setLang and clearLang.
 */
package com.pritezo.fitcloud.sdk.internal.ability.speech

import com.pritezo.fitcloud.sdk.apis.ability.speech.FcSpeechAiAbility
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.wearkit.base.utils.FlagUtil
import io.reactivex.rxjava3.core.Completable

internal class SpeechAiRecordImpl(
    private val connector: FcConnectorImpl,
    private val session: SpeechSessionManager,
) : FcSpeechAiAbility.Record {

    override val durationMs: Long
        get() = session.recordDurationMs()

    override val lang: Byte?
        get() = Companion.lang

    override val isPaused: Boolean
        get() = session.isRecordPaused()

    override val isSupportPause: Boolean
        get() = FlagUtil.isFlagEnabled(connector.featureConfig.deviceSettings.getExtendedFlags(), 1)

    override val isSupportText: Boolean
        get() = FlagUtil.isFlagEnabled(connector.featureConfig.deviceSettings.getExtendedFlags(), 2)

    override fun pause(): Completable = session.setRecordPaused(true)

    override fun resume(): Completable = session.setRecordPaused(false)

    override fun sendTextSource(text: String, isLast: Boolean): Completable {
        val maxBytes = SpeechAiAbilityImpl.RESOLVER.maxTextBytes(connector)
        return connector.settingsFeature.sendTranslateText(0, text, isLast, maxBytes)
    }

    companion object {
        /**
         * Volatile, so a value set on one thread is seen by lang reads on any other.
         */
        @Volatile
        private var lang: Byte? = null

        fun setLang(value: Byte?) {
            lang = value
        }

        fun clearLang() {
            lang = null
        }
    }
}
