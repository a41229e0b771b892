package com.daltenix.eyeEar.silero.utils

internal class NoiseSuppressor2(private val sampleRate: Float) {
    private var noiseFloor = 0f
    private var index = 0
    private var threshold = 0.001f
    private val windowSize = 5
    private val window = FloatArray(windowSize)
    private var gain = 1f
    private val minThreshold = 0.0005f
    private val maxThreshold = 0.03f

    /**
     * Restores the same starting values the fields are declared with, so a reset instance behaves
     * like a new one.
     */
    fun reset() {
        threshold = 0.001f     // Start with very low threshold
        noiseFloor = 0f        // Begin with no assumed noise floor
        window.fill(0f)
        index = 0
        gain = 1f
    }
}
