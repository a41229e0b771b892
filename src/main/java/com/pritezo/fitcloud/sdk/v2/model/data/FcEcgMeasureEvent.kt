/*
 * Models the events of an ECG measurement as a sealed set of cases that a consumer can match
 * exhaustively with when. The cases are start with sampling parameters, lead contact changes,
 * waveform sample batches, derived metrics, progress, completion with a summary, and failure with
 * an optional code.
 */
package com.pritezo.fitcloud.sdk.v2.model.data

/** ECG measure lifecycle events. */
sealed class FcEcgMeasureEvent {

    data class Started(val samplingRate: Int, val expectedDurationSec: Int) : FcEcgMeasureEvent()

    data class LeadContact(val sampleIndex: Int, val contacted: Boolean) : FcEcgMeasureEvent()

    /** 采样波形点 */
    data class Waveform(val sampleIndex: Int, val samples: IntArray) : FcEcgMeasureEvent() {
        /**
         * Compares the sample arrays by content, because the generated data-class equals would
         * compare IntArray references.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Waveform) return false
            return sampleIndex == other.sampleIndex && samples.contentEquals(other.samples)
        }

        override fun hashCode(): Int = 31 * sampleIndex + samples.contentHashCode()
    }

    /** 测量指标（心率 / QT 间期 / RMSSD） */
    data class Metrics(
        val sampleIndex: Int,
        val heartRate: Int? = null,
        val qtc: Int? = null,
        val rmssd: Int? = null,
    ) : FcEcgMeasureEvent()

    data class Progress(val percent: Int) : FcEcgMeasureEvent()

    data class Completed(val summary: FcEcgMeasureSummary) : FcEcgMeasureEvent()

    data class Failed(val reasonCode: Int? = null) : FcEcgMeasureEvent()
}
