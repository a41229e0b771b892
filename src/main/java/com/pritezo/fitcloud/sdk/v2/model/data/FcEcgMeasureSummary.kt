/*
 * Holds one ECG measurement's heart-rate statistics, optional waveform metrics and heart-rate zone
 * percentages.
 */
package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * Nullable fields are metrics that may be absent from a measurement.
 */
data class FcEcgMeasureSummary(
    val avgHr: Int,
    val maxHr: Int,
    val minHr: Int,
    val actualDurationSec: Int,
    val qtc: Int?,
    val rmssd: Int?,
    val qrsAmplitudeMv: Float?,
    val qrsDurationMs: Int?,
    val hrZoneNormalPct: Int,
    val hrZoneFastPct: Int,
    val hrZoneSlowPct: Int
)
