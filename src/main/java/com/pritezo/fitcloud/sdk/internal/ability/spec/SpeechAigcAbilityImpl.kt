/*
 * Connects the public speech and AI-generated-content API to the connector's speech feature,
 * mostly by forwarding each call unchanged. Two setup paths, init and initAi, first request dial
 * push info from the settings feature, then keep a feature in a private field only when that info
 * carries a shape. The other forwarding methods take a feature from
 * connector.newSpeechAigcFeature() on each call rather than reading the stored field. Only release
 * reads the stored field.
 */
package com.pritezo.fitcloud.sdk.internal.ability.spec

import com.pritezo.fitcloud.sdk.apis.ability.spec.FcAiErrorCode
import com.pritezo.fitcloud.sdk.apis.ability.spec.FcAiErrorType
import com.pritezo.fitcloud.sdk.apis.ability.spec.FcSpeechAigcAbility
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.v2.features.builtin.ai.FcAIHealthGuidance
import com.pritezo.fitcloud.sdk.v2.features.builtin.ai.HealthGuidanceGenerator
import com.pritezo.fitcloud.sdk.v2.features.builtin.ai.SpeechAigcFeature
import com.pritezo.fitcloud.sdk.v2.model.data.FcActivityDailyData
import com.pritezo.fitcloud.sdk.v2.model.data.FcHRVDaily
import com.pritezo.fitcloud.sdk.v2.model.data.FcSleepData
import com.pritezo.fitcloud.sdk.v2.utils.dial.DialWriter
import timber.log.Timber
import java.io.File

internal class SpeechAigcAbilityImpl(private val connector: FcConnectorImpl) : FcSpeechAigcAbility {

    companion object {
        private const val TAG = "FcSpeechAigcAbility"
    }

    /**
     * Set only by init or initAi when the dial info has a shape; it stays null until then, so
     * release does nothing before that.
     */
    private var speechAigcFeature: SpeechAigcFeature? = null

    override fun asrByPcmFilePath(pcmPath: String, callback: (String) -> Unit, failCallback: (Int, String) -> Unit) {
        connector.newSpeechAigcFeature().asrByPcmFilePath(pcmPath, callback, failCallback)
    }

    override fun generateAIHealthGuidance(
        fcSleepData: FcSleepData?,
        fcHRVDaily: FcHRVDaily?,
        fcActivityDailyData: FcActivityDailyData?,
        callback: (FcAIHealthGuidance) -> Unit
    ) {
        HealthGuidanceGenerator.generate(fcSleepData, fcHRVDaily, fcActivityDailyData, callback)
    }

    override fun generateAiImageByText(
        text: String,
        callback: (String) -> Unit,
        failCallback: (Int, String) -> Unit
    ) {
        connector.newSpeechAigcFeature().generateAiImageByText(text, callback, failCallback)
    }

    override fun getAnswer(text: String, chatResult: (String) -> Unit, chatTTS: (String) -> Unit) {
        connector.newSpeechAigcFeature().getAnswer(text, chatResult, chatTTS)
    }

    override fun init(isSuccess: (Boolean) -> Unit, errorCode: (FcAiErrorCode) -> Unit) {
        // Success is reported as soon as dial push info arrives, even when shape is null. In that
        // case no feature is stored and isSuccess reports false.
        connector.settingsFeature.requestDialPushInfo().subscribe({
            errorCode.invoke(FcAiErrorCode.AI_ERROR_CODE_SUCCESS)
            it.shape?.let { shape ->
                speechAigcFeature = connector.newSpeechAigcFeature().initAi(false, isSuccess) { }
                speechAigcFeature?.setShape(shape)
            } ?: isSuccess.invoke(false)
        }, {
            // A failed dial info request is reported as AI_ERROR_NOT_ALLOWS, and isSuccess is not
            // invoked on this path.
            errorCode.invoke(FcAiErrorCode.AI_ERROR_NOT_ALLOWS)
            Timber.tag(TAG).e("initAi error: $it")
        })
    }

    override fun initAi(
        initResult: (Boolean) -> Unit,
        chatResult: (String) -> Unit,
        chatTTS: (String) -> Unit,
    ) {

        // As in init, a null shape reports false, here through initResult.
        connector.settingsFeature.requestDialPushInfo().subscribe({
            // The shape, chat result and chat TTS callbacks are attached to the stored feature
            // after initAi returns, through safe calls on the field.
            it.shape?.let { shape ->
                speechAigcFeature = connector.newSpeechAigcFeature().initAi(true, initResult) { }
                speechAigcFeature?.setShape(shape)
                speechAigcFeature?.setChatResult(chatResult)
                speechAigcFeature?.setChatTTs(chatTTS)
            } ?: initResult.invoke(false)
        }, {
            // Any failure of the dial info request is collapsed into initResult(false); the error
            // itself only reaches the log.
            initResult.invoke(false)
            Timber.tag(TAG).e("initAi error: $it")
        })
    }

    /**
     * Returns whatever the connector supplies, not the feature held in speechAigcFeature.
     */
    override fun newSpeechAigcFeature(): SpeechAigcFeature {
        return connector.newSpeechAigcFeature()
    }

    override fun removeAiCallback() {
        connector.newSpeechAigcFeature().removeAiCallback()
    }

    override fun sendAiImageToDevice(path: String) {
        connector.newSpeechAigcFeature().sendAiImageToDevice(path)
    }

    override fun sendChatAnswerToDevice(text: String) {
        connector.newSpeechAigcFeature().sendChatAnswerToDevice(text)
    }

    override fun sendChatQuestionToDevice(text: String) {
        connector.newSpeechAigcFeature().sendChatQuestionToDevice(text)
    }

    override fun sendErrorMsgToDevice(type: FcAiErrorType, errorCode: FcAiErrorCode, msg: String) {
        connector.newSpeechAigcFeature().sendErrorMsgToDevice(type, errorCode, msg)
    }

    override fun sendTextUseGenerateAigc(text: String, errorCode: FcAiErrorCode) {
        connector.newSpeechAigcFeature().sendTextUseGenerateAigc(text, errorCode)
    }

    override fun setAiCallback(aiCallback: FcAiCallback) {
        connector.newSpeechAigcFeature().setAiCallback(aiCallback)
    }

    /**
     * A DialWriter.WriterException raised while the dial is being prepared propagates to the
     * caller unchanged.
     */
    @Throws(DialWriter.WriterException::class)
    override fun startOtaAiDial(imagePath: String, baseDialFile: File?) {
        connector.newSpeechAigcFeature().startOtaAiDial(imagePath, baseDialFile)
    }

    /**
     * Only the feature stored by init or initAi is released; features fetched for the other calls
     * are not touched here.
     */
    fun release() {
        speechAigcFeature?.release()
    }
}
