/*
 * Describes one streamed audio chunk. @JvmOverloads lets Java callers omit trailing arguments,
 * which then default to 16000 sample rate, raw encoding and null.
 */
package com.daltenix.eyeEar.data

data class SimultaneousInterpretationData @JvmOverloads constructor(
    /**
     * 数据流的采样率， 默认16000
     */
    val sample_rate: Int ?= 16000,
    /**
     * 数据流编码格式，默认 raw
     */
    val encoding: String ?= "raw",
    /**
     * 音频数据
     */
    val audio: String ?= null,
    /**
     * 数据流序号
     */
    val seq: Int ?= null,
    /**
     * 数据流状态
     */
    val status: Int ?= null
)
