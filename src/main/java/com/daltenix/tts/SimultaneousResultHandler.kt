/*
 * Serves as a String callback for raw ASR JSON. Each result first goes unchanged to onRawResult,
 * then is parsed, and results with non-empty text are translated through
 * reporter.handleSimultaneous. Each translation JSON goes to onTransResult, and its translateText
 * is sent to reporter.text2Audio. The TTS reply is tagged with the ASR index before it reaches
 * onTtsResult.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.SmartRecognizeAsrResult
import com.daltenix.ctc.base.Text2AudioSilkyBody
import com.daltenix.ctc.base.Text2AudioSilkyConfig
import com.google.gson.JsonObject
import org.json.JSONObject

/**
 * 同声传译结果处理器。
 *
 * 功能：
 * - 接收到 ASR 的原始 JSON 字符串；解析为 SmartRecognizeAsrResult 后，调用翻译流程得到翻译结果；
 * - 将翻译文本发送到 TTS（Text2AudioSilkyBody），回调最终 TTS 结果；
 * - 同时将原始 ASR JSON 回调给上层。
 */
 class SimultaneousResultHandler(
	private val onRawResult: (String) -> Unit,
	private val reporter: AnalysisReporter,
	private val onTransResult: (String) -> Unit,
	private val onTtsResult: (String) -> Unit,
): (String)->Unit
{
	override fun invoke(result: String) {
		handleResult(result);
		
	}
	private fun handleResult(result: String){
		try{
			onRawResult.invoke(result);
			val asrResult = JsonUtils2.fromJson(result, SmartRecognizeAsrResult::class.java);
			if((asrResult != null) && (asrResult.text.length > 0)){			
				reporter.handleSimultaneous(asrResult, reporter.getBody()!!) {
					onTransResult.invoke(it);
					val json = JSONObject(it);
					val text = json.optString("translateText");
					// An unset target language becomes an empty string, and reporter.getBody()
					// must be non-null here.
					val config = Text2AudioSilkyConfig(reporter.getBody()!!.parameter?.streamtrans?.to ?: "");
					val body = Text2AudioSilkyBody(text,config);
					reporter.text2Audio(body){ ttsResult ->
						try{
							val jsonObject = JsonUtils2.fromJson(ttsResult, JsonObject::class.java);
							// The ASR index is added to every TTS reply so it can be matched with
							// its segment.
							jsonObject.addProperty("index", asrResult.index);
							val resultJson = JsonUtils2.toJson(jsonObject);
							onTtsResult.invoke(resultJson);
						}catch (e:Exception){
							LogUtils.log(e.stackTraceToString())
						}
					}
				};
			}

		}catch (e:Exception){
			LogUtils.log(e.stackTraceToString())
		}
	}
}
