/*
 * Holds a second-order IIR filter as five coefficients with the leading denominator term divided
 * out, plus two samples of input and output history. The factory methods compute the coefficients
 * for a low-pass, high-pass or notch response from a frequency, sample rate and Q, then load them
 * through the setters. reset() clears only the history, so the response is kept.
 */
package com.daltenix.eyeEar.silero.utils

import kotlin.math.PI
import kotlin.math.cos

class BiquadFilter {
    /**
     * With b0 at 1 and the rest at 0, a filter passes input through unchanged until coefficients
     * are set.
     */
    private var b0: Float = 1f
    private var b1: Float = 0f
    private var b2: Float = 0f
    private var a1: Float = 0f
    private var a2: Float = 0f

    /**
     * x1 and x2 hold the previous two inputs; y1 and y2 hold the previous two outputs.
     */
    private var x1: Float = 0f
    private var x2: Float = 0f
    private var y1: Float = 0f
    private var y2: Float = 0f

    fun reset() {
        x1 = 0f
        x2 = 0f
        y1 = 0f
        y2 = 0f
    }

    fun setB0(value: Float) { b0 = value }
    fun setB1(value: Float) { b1 = value }
    fun setB2(value: Float) { b2 = value }
    fun setA1(value: Float) { a1 = value }
    fun setA2(value: Float) { a2 = value }

    companion object BiquadFactory {
        fun createLowPass(cutoff: Float, sampleRate: Float, q: Float = 0.707f): BiquadFilter {
            val filter = BiquadFilter()
            // Normalized angular frequency in radians per sample; 60 Hz at 16000 Hz gives about
            // 0.0236.
            val w0 = 2f * PI.toFloat() * cutoff / sampleRate
            val alpha = kotlin.math.sin(w0) / (2f * q)
            val cosW0 = kotlin.math.cos(w0)

            // The numerator and the denominator each sum to 2(1 − cosW0), so the gain at DC is
            // exactly 1.
            val b0 = (1f - cosW0) / 2f
            val b1 = 1f - cosW0
            val b2 = (1f - cosW0) / 2f
            val a0 = 1f + alpha
            val a1 = -2f * cosW0
            val a2 = 1f - alpha

            // Dividing by a0 makes the leading denominator coefficient implicitly 1.
            filter.setB0(b0 / a0)
            filter.setB1(b1 / a0)
            filter.setB2(b2 / a0)
            filter.setA1(a1 / a0)
            filter.setA2(a2 / a0)
            return filter
        }

        fun createHighPass(cutoff: Float, sampleRate: Float, q: Float = 0.707f): BiquadFilter {
            val filter = BiquadFilter()
            val w0 = 2f * PI.toFloat() * cutoff / sampleRate
            val alpha = kotlin.math.sin(w0) / (2f * q)
            val cosW0 = kotlin.math.cos(w0)

            // These numerator terms sum to zero, so a constant (DC) input is fully blocked.
            val b0 = (1f + cosW0) / 2f
            val b1 = -(1f + cosW0)
            val b2 = (1f + cosW0) / 2f
            val a0 = 1f + alpha
            val a1 = -2f * cosW0
            val a2 = 1f - alpha

            filter.setB0(b0 / a0)
            filter.setB1(b1 / a0)
            filter.setB2(b2 / a0)
            filter.setA1(a1 / a0)
            filter.setA2(a2 / a0)
            return filter
        }

        fun createNotch(centerFreq: Float, sampleRate: Float, q: Float = 30.0f): BiquadFilter {
            val filter = BiquadFilter()
            val w0 = 2f * PI.toFloat() * centerFreq / sampleRate
            val alpha = kotlin.math.sin(w0) / (2.0f * q)
            val cosW0 = cos(w0)

            // The zeros sit on the unit circle at w0, removing that frequency. A Q of 30 makes the
            // notch narrow.
            val b0 = 1.0f
            val b1 = -2.0f * cosW0
            val b2 = 1.0f
            val a0 = 1.0f + alpha
            val a1 = -2.0f * cosW0
            val a2 = 1.0f - alpha

            filter.setB0(b0 / a0)
            filter.setB1(b1 / a0)
            filter.setB2(b2 / a0)
            filter.setA1(a1 / a0)
            filter.setA2(a2 / a0)

            return filter
        }
    }
}
