/*
 * Packs a translated text into a JSON object together with the source text, the index and the
 * target language of the ASR result it was built for. It passes the serialized JSON to onResult,
 * and any failure is only logged.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.SmartRecognizeAsrResult
import com.google.gson.JsonObject

class TranslateCallback(
	private val asrResult: SmartRecognizeAsrResult,
	private val onResult: (String) -> Unit,
	private val targetLanguage: String
): (String)->Unit
{
	override fun invoke(transText: String) {
		translateAndForward(transText);

	}

	private fun translateAndForward(transText: String){
		LogUtils.log( "sourceText = ${asrResult.text},transText = $transText, index = ${asrResult.index}" );
		try{
			val jsonObject = JsonObject();
			jsonObject.addProperty("translateText", transText );
			jsonObject.addProperty("sourceText", asrResult.text );
			jsonObject.addProperty("index", asrResult.index );
			jsonObject.addProperty("targetLanguage", targetLanguage );
			val transResult = JsonUtils2.toJson(jsonObject);
			onResult.invoke(transResult)
		}catch (e:Exception){
			LogUtils.log(e.stackTraceToString())
		}
	}
}
