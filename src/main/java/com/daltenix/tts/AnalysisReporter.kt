package com.daltenix.tts

import android.util.Log
import com.daltenix.ctc.base.AiGcBody
import com.daltenix.ctc.base.Audio2TextBodyRaw
import com.daltenix.ctc.base.QueryBody
import com.daltenix.ctc.base.SmartRecognizeAsrResult
import com.daltenix.ctc.base.Text2AudioSilkyBody
import com.daltenix.ctc.base.Text2AudioSilkyConfig
import com.daltenix.ctc.base.TranslateBody
import com.daltenix.ctc.base.TranslateModelResult
import com.daltenix.ctc.interfaces.IChatPictureCallback
import com.daltenix.ctc.interfaces.ISimpleCallback
import com.daltenix.ctc.uitls.DeviceUtils
import org.json.JSONObject

class AnalysisReporter {
    suspend fun audio2TextRawOverseasTask(
        body: Audio2TextBodyRaw,
        callback: ISimpleCallback
    ) {
        // Transcription is started first and outside the try. Only a failure while building or
        // uploading the analysis row is swallowed.
        Audio2TextClient.getInstance().transcribe(body, SuccessForwarder(callback))
        try {
            val row = LogUtils.createModel("audio2TextRawOverseas", body.tid)
            uploadAnalysis(mutableListOf(row), BurialPointLogger)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun startRecognitionTask(
        body: AiGcBody,
        onData: (String) -> Unit,
        callback: IChatPictureCallback
    ) {
        val asr = body.asr
        val recognizer = AppServices.getRecognizer()
        recognizer.start(asr, IflytekResponseHandler(onData, this, body, callback))
    }

    suspend fun uploadHmTask(callback: (String) -> Unit, bodyModel: List<Any?>) {
        try {
            // Any failure is only printed and the callback is never invoked. A null response is
            // passed on as "".
            val res = ApiClient.post("/data/upload/hm", PostListWriter(bodyModel))
                .executeAwait(String::class.java)
            callback.invoke(res ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    class SuccessForwarder(private val callback: ISimpleCallback) : Function1<String, Unit> {
        override fun invoke(result: String) {
            callback.onSuccess(result)
        }
    }

    object BurialPointLogger : Function1<String, Unit> {
        override fun invoke(line: String) {
            Log.d("burialPoint", "audio2TextRawOverseas: $line")
        }
    }

    class IflytekResponseHandler(
        private val onData: (String) -> Unit,
        private val reporter: AnalysisReporter,
        private val body: AiGcBody,
        private val callback: IChatPictureCallback
    ) : Function1<String, Unit> {
        override fun invoke(data: String) {
            // Every raw frame goes to onData before parsing, even frames that are empty or fail to
            // parse.
            onData.invoke(data)
            try {
                if (data.length > 0) {
                    val iflytekResponseData = com.google.gson.Gson()
                        .fromJson(data, com.daltenix.ctc.base.IflytekResponseData::class.java)
                    if (iflytekResponseData.code == 0) {
                        // A frame with no data returns from invoke at once, skipping the status
                        // check.
                        val data = iflytekResponseData.data ?: return
                        val result = data.result
                        result?.let { iflytekResult ->
                            val dataText = iflytekResult.text
                            try {
                                // A decode failure is caught here so that a frame with status 2
                                // still reaches the final step below.
                                reporter.getRecognizer().decode(dataText)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        // Only status 2 reads out the result, drops the reporter's recognizer
                        // state and releases the shared recognizer. The text is read before
                        // discard() so it is taken before that state is dropped.
                        if (data.status == 2) {
                            val result = reporter.getRecognizer().toResultString()
                            reporter.getRecognizer().discard()
                            AppServices.getRecognizer().release()
                            if (LanguageUtils.isChinese(body.asr.language)) {
                                val picture = body.picture
                                val params = picture.params
                                // If params is null, paramsCopy stays null and the recognized text
                                // is not kept anywhere in the picture.
                                val paramsCopy = params?.copy(tag = result)
                                val updatedPicture = picture.copy(params = paramsCopy)
                                val newBody = body.copy(picture = updatedPicture)
                                reporter.sendPicture(newBody.picture, callback)
                            } else {
                                val toTargetLanguage = LanguageUtils.toTargetLanguage(body.asr.language)
                                val translateBody = TranslateBody(
                                    result,
                                    toTargetLanguage,
                                    "en"
                                )
                                val body1 = QueryBody(
                                    listOf(translateBody),
                                    DeviceUtils.getUniqueDeviceId()
                                )
                                reporter.queryTranslate(
                                    body1,
                                    ChatPictureTranslateCallback(body, reporter, callback)
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    class ChatPictureTranslateCallback(
        private val body: AiGcBody,
        private val reporter: AnalysisReporter,
        private val callback: IChatPictureCallback
    ) : ISimpleCallback {
        override fun onSuccess(translateResult: String) {
            // An empty or rejected response returns without calling sendPicture, so the callback
            // gets nothing.
            if (translateResult.isEmpty()) return
            val result =
                com.google.gson.Gson().fromJson(translateResult, TranslateModelResult::class.java)
            // Either a zero code or the success flag is enough to accept the translation.
            if (result != null && (result.code == 0 || result.success)) {
                result.data?.let { dataList ->
                    if (dataList.isNotEmpty()) {
                        dataList.firstOrNull()?.let { firstData ->
                            firstData.data?.let { translatedData ->
                                if (translatedData.isNotEmpty()) {
                                    val stringBuilder = StringBuilder()
                                    // This is the original body's tag, not the recognized text,
                                    // because the original body is passed to this callback. For
                                    // example, tag "cat" and translation "dog" give "cat dog". An
                                    // empty or null tag gives just "dog".
                                    val tag = body.picture.params?.tag
                                    if (tag?.isNotEmpty() == true) {
                                        stringBuilder.append(body.picture.params?.tag)
                                        stringBuilder.append(' ')
                                    }
                                    stringBuilder.append(firstData.data)
                                    val finalText = stringBuilder.toString()
                                    val picture = body.picture
                                    val params = picture.params
                                    // Keeps the middle fields and clears the last one
                                    val paramsCopy = params?.let {
                                        it.copy(
                                            finalText,
                                            it.component2(),
                                            it.component3(),
                                            it.component4(),
                                            it.component5(),
                                            null
                                        )
                                    }
                                    val updatedPicture = picture.copy(params = paramsCopy)
                                    val newBody = body.copy(picture = updatedPicture)
                                    reporter.sendPicture(newBody.picture, callback)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    class OverseasSpeechResultHandler(
        private val onData: (String) -> Unit,
        private val reporter: AnalysisReporter,
        private val body: AiGcBody,
        private val callback: IChatPictureCallback
    ) : Function1<String, Unit> {
        override fun invoke(data: String) {
            onData.invoke(data)
            try {
                if (data.length > 0) {
                    val jsonObject = JSONObject(data)
                    // Only "RecognizedSpeech" events send a picture. Other events reach the caller
                    // only through onData.
                    if (jsonObject.optString("reason", "") == "RecognizedSpeech") {
                        val asrResultText = jsonObject.optString("text", "")
                        if (!asrResultText.isNullOrEmpty()) {
                            val picture = body.picture
                            val overseas = picture.overseas
                            // A null overseas section stays null. Otherwise the text is passed as
                            // the first argument of copy.
                            val params = overseas?.copy(asrResultText)
                            reporter.sendOverseasPicture(picture.copy(overseas = params), callback)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    class AsrResultHandler(
        private val onAsrResult: (String) -> Unit,
        private val reporter: AnalysisReporter,
        private val onTransResult: (String) -> Unit,
        private val onTtsResult: (String) -> Unit
    ) : Function1<String, Unit> {
        override fun invoke(result: String) {
            try {
                val recognizeAsrResult = JsonUtils2.fromJson(result, SmartRecognizeAsrResult::class.java)
                // Status is compared as the string "0", not as a number.
                if (recognizeAsrResult.status == (0.toString())) {
                    onAsrResult.invoke(result)
                    if (recognizeAsrResult.text.length > 0) {
                        // If there is no body, !! throws, and the catch below only logs it. No
                        // translation is started.
                        val body = reporter.getBody()!!
                        reporter.processAsr(recognizeAsrResult, body,
                            TranslateResultHandler(onTransResult, reporter, onTtsResult, recognizeAsrResult))
                    }
                }
            } catch (e: Exception) {
                LogUtils.log(e.stackTraceToString())
            }
        }
    }

    class TranslateResultHandler(
        private val onTranslated: (String) -> Unit,
        private val reporter: AnalysisReporter,
        private val onTts: (String) -> Unit,
        private val result: SmartRecognizeAsrResult
    ) : Function1<String, Unit> {
        override fun invoke(transResult: String) {
            onTranslated.invoke(transResult)
            val jsonObject = org.json.JSONObject(transResult)
            val translateText = jsonObject.optString("translateText")
            // There is no try here, so a null body or unparsable JSON throws to whoever invokes
            // this handler.
            val body = reporter.getBody()!!
            // With no stream-translation target, synthesis gets an empty target.
            val to = body.parameter?.streamtrans?.to ?: ""
            val silkyConfig = Text2AudioSilkyConfig(to)
            val audioBody = Text2AudioSilkyBody(translateText, silkyConfig)
            reporter.synthesizeSpeech(audioBody, TtsIndexedResultCallback(onTts, result))
        }
    }

    class TtsIndexedResultCallback(
        private val onTts: (String) -> Unit,
        private val result: SmartRecognizeAsrResult
    ) : Function1<String, Unit> {
        override fun invoke(ttsResult: String) {
            try {
                val jsonObject = JsonUtils2.fromJson(ttsResult, com.google.gson.JsonObject::class.java)
                // This tags the TTS result with the index of the ASR segment it came from. Any
                // existing "index" property is overwritten.
                jsonObject.addProperty("index", result.index)
                val resultMessage = JsonUtils2.toJson(jsonObject)
                onTts.invoke(resultMessage)
            } catch (e: Exception) {
                LogUtils.log(e.stackTraceToString())
            }
        }
    }

    class PostListWriter(private val bodyModel: List<Any?>) : Function1<RequestBuilder2, Unit> {
        override fun invoke(builder: RequestBuilder2) {
            builder.setJsonBody(com.google.gson.Gson().toJson(bodyModel))
        }
    }
}
