/*
 * Queries device info from the server and decodes its data field into a KeyResult. It stores that
 * KeyResult in the config container with the local device id, the cached mac and channel, and a
 * function type parsed from biz. It then adds the overseas config, taking the key and area from
 * the KeyResult itself or fetching them with a second request. Finally it sets up the reporter
 * with its context and hands keyResult.oversea to onSuccess. Each early exit calls onError with a
 * message, and any exception escaping the outer try is passed on as its message.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.AzureConfigResult
import com.daltenix.ctc.base.KeyResult
import com.daltenix.ctc.base.OverseasConfigModel
import com.daltenix.ctc.base.WrapResult
import com.daltenix.ctc.uitls.DeviceUtils
import com.google.gson.Gson

// 查询设备信息并初始化海外配置：成功时回调 oversea，失败时回调错误信息
suspend fun overseasInit(
    biz: Map<String, String>,
    reporter: AnalysisReporter,
    onSuccess: (Int) -> Unit,
    onError: (String) -> Unit
) {
    try {
        // 发送初始化请求
        val resJson = ApiClient.post("/service/botwatch/api/queryDevcie", JsonBodyParamsBuilder(biz))
            .executeAwait(String::class.java)

        var functionType = 1
        try {
            // A missing or empty "type" becomes 1, and a non-numeric value throws inside this try
            // and keeps the default 1.
            functionType = (biz["type"] ?: "").ifEmpty { "1" }.toInt()
        } catch (_: Exception) {}

        LogUtils.log("functionType: $functionType")

		// 从配置存储获取当前 mac / channel
		val container = AppContainer.configStore.getContainer()
		// The mac and channel of this cached result are carried into every copy stored below.
		val existing = container.getCachedKeyResult()

        if (resJson.isNullOrEmpty()) {
            onError("result is NULL")
            return
        }

        val wrap = Gson().fromJson(resJson, WrapResult::class.java)
        LogUtils.log("queryDevice: $resJson")

        if (wrap.code != 0) {
            onError(wrap.message.orEmpty().ifEmpty { "初始化失败" })
            return
        }

        val encrypted = wrap.data.orEmpty()
        val keyResultJson = ContentExtractor.extract(encrypted)
        // An empty extraction result counts as a decode failure.
        if (keyResultJson.length <= 0) {
            onError("解码失败")
            return
        }

        val keyResult = Gson().fromJson(keyResultJson, KeyResult::class.java)
        LogUtils.log("isOversea => true")

		// 更新最新信息
		AppContainer.configStore.getContainer()
			.setKeyResult(keyResult.copy(deviceId = DeviceUtils.getUniqueDeviceId(), mac = existing.mac, channel = existing.channel, functionType = functionType))

        // Azure 配置：优先使用本地提供的，否则远程拉取
        if (!keyResult.azureApiKey.isNullOrEmpty() && !keyResult.azureArea.isNullOrEmpty()) {
			// Overwrites the copy stored just above, this time adding an overseas config built
			// from the KeyResult's own Azure key and area.
			AppContainer.configStore.getContainer()
				.setKeyResult(keyResult.copy(deviceId = DeviceUtils.getUniqueDeviceId(), mac = existing.mac, channel = existing.channel, overseaConfigModel = OverseasConfigModel(keyResult.azureApiKey.orEmpty(), keyResult.azureArea.orEmpty()), functionType = functionType))
        } else {
            val azureJson = ApiClient.get(
                ServerSettings.url("https://config.example/dmp/llm/getAzureConfig"),
                OverseaRequestParamsBuilder(keyResult, reporter)
            ).executeAwait(String::class.java)
            val azure = Gson().fromJson(azureJson, AzureConfigResult::class.java)
            // A failure while storing is only printed, and the flow still continues to setup and
            // onSuccess.
            try {
				AppContainer.configStore.getContainer().setKeyResult(
					keyResult.copy(deviceId = DeviceUtils.getUniqueDeviceId(), mac = existing.mac, channel = existing.channel, overseaConfigModel = OverseasConfigModel(azure.rows?.azureApiKey.orEmpty(), azure.rows?.area.orEmpty()), functionType = functionType)
	            )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // setup 并回调
        if (reporter.getContext() != null) {
            reporter.setup(reporter.getContext()!!)
            onSuccess(keyResult.oversea)
        } else {
            onError("context is NULL")
        }
    } catch (e: Exception) {
        e.printStackTrace()
        onError(e.message.orEmpty())
    }
}
