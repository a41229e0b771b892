/*
 * Declares the app-side contract for AI speech and image features linked to a device: chatting,
 * image generation, health guidance and speech recognition, with results or errors pushed back to
 * the device. Most operations return nothing and report through Kotlin callbacks. Failures are
 * labelled with FcAiErrorType and FcAiErrorCode.
 */
package com.pritezo.fitcloud.sdk.apis.ability.spec

import com.pritezo.fitcloud.sdk.internal.ability.spec.FcAiCallback
import com.pritezo.fitcloud.sdk.v2.features.builtin.ai.FcAIHealthGuidance
import com.pritezo.fitcloud.sdk.v2.features.builtin.ai.SpeechAigcFeature
import com.pritezo.fitcloud.sdk.v2.model.data.FcActivityDailyData
import com.pritezo.fitcloud.sdk.v2.model.data.FcHRVDaily
import com.pritezo.fitcloud.sdk.v2.model.data.FcSleepData
import com.pritezo.fitcloud.sdk.v2.utils.dial.DialWriter

import java.io.File

interface FcSpeechAigcAbility {
    /**
     * The result is nullable, so callers must check it before use.
     */
    fun newSpeechAigcFeature(): SpeechAigcFeature?
    fun sendChatAnswerToDevice(text: String)
    fun sendAiImageToDevice(path: String)

    fun setAiCallback(aiCallback: FcAiCallback)
    fun removeAiCallback()

    /**
     * Any of the three inputs may be null, and the guidance arrives only through the callback.
     */
    fun generateAIHealthGuidance(
        sleepData: FcSleepData?,
        hrvDaily: FcHRVDaily?,
        activityData: FcActivityDailyData?,
        callback: (FcAIHealthGuidance) -> Unit
    )

    /**
     * Success yields an image path, while failure passes an integer code and a message.
     */
    fun generateAiImageByText(
        text: String,
        callback: (imagePath: String) -> Unit,
        failCallback: (Int, msgStr: String) -> Unit
    )

    @Throws(DialWriter.WriterException::class)
    fun startOtaAiDial(imagePath: String, baseDialFile: File?)

    /**
     * Takes a path to PCM audio and reports either recognised text or an integer code with a
     * message.
     */
    fun asrByPcmFilePath(
        pcmPath: String,
        callback: (result: String) -> Unit,
        failCallback: (Int, msgStr: String) -> Unit
    )

    /**
     * init
     * @param isSuccess 初始化结果回调 boolean 是否成功
     * @param errorCode FcAiErrorCode状态码
     */
    fun init(isSuccess:(Boolean) -> Unit,errorCode:(FcAiErrorCode)->Unit)

    fun getAnswer(text: String,chatResult: (String) -> Unit,chatTTS: (String) -> Unit)

    /**
     * The chat text and the TTS text come back through separate callbacks.
     */
    fun initAi(initResult:(Boolean) -> Unit,chatResult: (String) -> Unit, chatTTS: (String) -> Unit)

    /**
     * 向设备发送错误信息
     */
    fun sendErrorMsgToDevice(type: FcAiErrorType,
        errorCode: FcAiErrorCode, msg: String)

    fun sendTextUseGenerateAigc(text: String, errorCode: FcAiErrorCode)
    fun sendChatQuestionToDevice(text: String)
}
