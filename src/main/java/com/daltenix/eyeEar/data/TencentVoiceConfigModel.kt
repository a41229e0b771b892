package com.daltenix.eyeEar.data

/** The video call (Tencent real-time voice) credentials of the device record. */
data class TencentVoiceConfigModel(
    val appId: String? = null,
    val secretKey: String? = null,
    val userId: String? = null,
)
