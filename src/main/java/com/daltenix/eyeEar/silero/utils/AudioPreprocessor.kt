/*
 * Sets up a two-channel audio preprocessing stage. Each channel gets a 60 Hz high-pass filter, a
 * near-Nyquist low-pass filter and a NoiseSuppressor2, all built in init. reset() then clears the
 * envelope, gate and filter histories. The gain and threshold setters clamp their input under a
 * lock, while the mic position and enabled flag are assigned directly.
 */
package com.daltenix.eyeEar.silero.utils

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class AudioPreprocessor(
    private val sampleRate: Double
) {
    private var enabled = true
    private var gain = 0.7f
    private var threshold = 0.9f

    // Noise Reduction + AGC
    private var denoiseEnabled = true
    private var attack = 0.002f
    private val releaseTime = 0.12f
    private var envelope = 0.0f
    private var peakLevel = 0.0f
    private var sampleCounter: Long = 0
    private var makeupGain = 1.0f

    // Noise Gate
    private var gateThreshold = 0.3f
    private var gateGain = 0.0f
    private var gateEnabled = true

    // Band-pass filtering
    private lateinit var hpFilterL: BiquadFilter
    private lateinit var hpFilterR: BiquadFilter
    private lateinit var lpFilterL: BiquadFilter
    private lateinit var lpFilterR: BiquadFilter

    private lateinit var denoiserL: NoiseSuppressor2
    private lateinit var denoiserR: NoiseSuppressor2
    private var micPosition: MicPosition = MicPosition.FRONT
    private var buffer: FloatArray = floatArrayOf()
    /**
     * Held only by setGain and setThreshold.
     */
    private val lock = ReentrantLock()

    private var prevSample = 0f


    init {
        // Filters must exist before reset(), otherwise its isInitialized check would skip clearing
        // their state.
        initFilters()
        reset()

    }

    private fun initFilters() {

        val sr = sampleRate.toFloat()

        // High-pass filter to remove subsonic frequencies (below 60Hz)
        hpFilterL = BiquadFilter.createHighPass(60f,sr,0.707f)
        hpFilterR = BiquadFilter.createHighPass(60f,sr,0.707f)

        // Low-pass filter just below the Nyquist frequency
        lpFilterL = BiquadFilter.createLowPass(0.475f*sr,sr,0.707f)
        lpFilterR = BiquadFilter.createLowPass(0.475f*sr,sr,0.707f)

        // Initialize denoiser
        denoiserL = NoiseSuppressor2(sr)
        denoiserR = NoiseSuppressor2(sr)
    }

    fun reset() {
        envelope = 0.0f
        peakLevel = 0.0f
        sampleCounter = 0
        makeupGain = 1.0f

        gateGain = 0.0f
        prevSample = 0f
        // All filters and denoisers are assigned together in initFilters, so checking hpFilterL
        // alone guards every access against UninitializedPropertyAccessException.
        if (::hpFilterL.isInitialized) {
            hpFilterL.reset()
            hpFilterR.reset()
            lpFilterL.reset()
            lpFilterR.reset()
            denoiserL.reset()
            denoiserR.reset()
        }
    }

    fun setMicPosition(position: MicPosition) {
        this.micPosition = position
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setGain(newGain: Float) {
        lock.withLock {
            // Out-of-range values are pinned, so 1.5 becomes 1.0 and 0.0 becomes 0.1.
            gain = newGain.coerceIn(0.1f, 1.0f)
        }
    }

    fun setThreshold(newThreshold: Float) {
        lock.withLock {
            threshold = newThreshold.coerceIn(0.0f, 1.0f)
        }
    }

}
