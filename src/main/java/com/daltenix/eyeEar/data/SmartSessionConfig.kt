package com.daltenix.eyeEar.data

// 会话配置信息
data class SmartSessionConfig(
    val output_audio_format: String? = null,
)
