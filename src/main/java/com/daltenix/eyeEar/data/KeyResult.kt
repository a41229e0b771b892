package com.daltenix.eyeEar.data

/**
 * The device record: what init knows locally (mac, channel, type) merged with the queryDevice
 * reply (its data field, once decoded) and the tokens saved later.
 */
data class KeyResult(
    val mac: String = "",
    val channel: String = "",
    val type: String = "",
    val deviceMac: String? = null,
    val deviceId: String = "",
    val deviceUnique: String = "",
    val devicceSN: String? = null,
    val xdDeviceId: String? = null,
    val tenantCode: String? = null,
    val aesKey: String? = null,
    val azureApiKey: String? = null,
    val azureArea: String? = null,
    val overSeaAk: String = "",
    // 0 means the domestic service
    val oversea: Int = 1,
    val overseasConfig: OverseasConfigModel = OverseasConfigModel(),
    val azureConfig: OverseasConfigModel = OverseasConfigModel(),
    val translateKey: String? = null,
    val functionType: String? = null,
    val extHmData: String? = null,
    val xprompt: String? = null,
    val uSpace: Int? = null,
    val supportFun: SupportFunModel? = null,
    val typeList: List<LargeModel>? = null,
    val configCodeList: List<SmartConfigModel>? = null,
    val multimodal: Map<String, Any?>? = null,
    val wsUrl: String? = null,
    val wsToken: String? = null,
    val wsRefreshType: Long? = null,
    val wsExpriceTime: Long? = null,
    val vadWithServer: Boolean? = null,
    val chunkDuration: Double? = null,
    val tencentVoiceAppId: String? = null,
    val tencentVoiceSecretKey: String? = null,
    val tencentVoiceUserId: String? = null,
    val qqMusic: QMusicConfig? = null,
    val stsUploadModel: StsUploadModel? = null,
    val stsUploadModelOverseas: StsUploadModel? = null,
    val userAccessKey: String? = null,
    val userRefreshKey: String? = null,
)
