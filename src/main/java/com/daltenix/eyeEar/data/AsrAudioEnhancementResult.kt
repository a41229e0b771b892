/*
 * Carries one enhancement run's output path, duration, applied gain and dBFS loudness levels.
 */
package com.daltenix.eyeEar.data

data class AsrAudioEnhancementResult(
    val outputPath: String,
    val durationMs: Long,
    val appliedGainDb: Double,
    val inputRmsDbfs: Double,
    val outputRmsDbfs: Double,
    val outputPeakDbfs: Double
)
