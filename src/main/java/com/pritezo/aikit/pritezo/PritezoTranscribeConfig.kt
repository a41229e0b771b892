package com.pritezo.aikit.pritezo

/**
 * 转写能力快照，来自 runtime-config 的 transcribe 字段。
 *
 * locales 为该设备可用转写语种；
 * protocol_version / max_audio_ms / max_pcm_bytes 为录音约束配置。
 */
data class PritezoTranscribeConfig(
    val live: Boolean,
    val file: Boolean,
    val diarization: Boolean,
    val locales: List<String>,
    val protocolVersion: Int,
    val maxAudioMs: Long,
    val maxPcmBytes: Long,
)
