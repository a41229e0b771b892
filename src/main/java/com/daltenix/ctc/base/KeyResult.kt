package com.daltenix.ctc.base

/**
 * The device record that the queryDevice call returns (its data field, once extracted), with the
 * local mac, channel and device id merged in by overseasInit.
 */
data class KeyResult(
    val overSeaAk: String = "",
    val deviceId: String = "",
    val mac: String = "",
    val channel: String = "",
    val functionType: Int = FunctionType.AI.ordinal,
    val extHmData: String? = null,
    val azureApiKey: String? = null,
    val azureArea: String? = null,
    val overseaConfigModel: OverseasConfigModel = OverseasConfigModel(),
    // 0 means the domestic service, anything else the overseas one
    val oversea: Int = 1,
    val supportFun: SupportFunModel? = null,
    val aiSystemPrompt: String? = null,
    val supportLanguages: String? = null,
    val ttsLanguages: List<LanguageResult>? = null,
) {
    /** The ak/sn pair that the relay endpoints take as query parameters. */
    val azureConfig: AzureConfig
        get() = AzureConfig(overSeaAk, deviceId)

    fun getSupportLangure(): String = supportLanguages.orEmpty()

    fun getTtsConfig(): List<LanguageResult> = ttsLanguages.orEmpty()
}
