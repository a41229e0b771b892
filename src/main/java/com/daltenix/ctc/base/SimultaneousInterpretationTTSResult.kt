package com.daltenix.ctc.base

//同传的
data class SimultaneousInterpretationTTSResult(
    val encoding: String? = "raw", // 音频格式
    val sample_rate: Int? = 16000, // 采样率
    val channels: Int? = 1, // 声道数
    val bit_depth: Int? = 16 // 位深
)
