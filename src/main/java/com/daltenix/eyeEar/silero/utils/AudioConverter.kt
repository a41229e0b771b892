/*
 * Converts 16-bit little-endian PCM bytes to floats and counts how many fixed-duration frames fit
 * in a buffer.
 */
package com.daltenix.eyeEar.silero.utils

object AudioConverter {
    fun pcmToFloat(audio: ByteArray): FloatArray {
        val sampleCount = audio.size / 2
        val floatArray = FloatArray(sampleCount)
        for (i in 0 until sampleCount) {
            val low = audio[i * 2].toInt() and 0xFF
            // The high byte keeps its sign, and an odd trailing byte is dropped.
            val high = audio[i * 2 + 1].toInt()
            val sample = (high shl 8) or low
            floatArray[i] = sample / 32767.0f
        }
        return floatArray
    }

    fun computeSampleCount(durationInMs: Int, sampleRate: Int, bufferLength: Int): Int {
        return bufferLength / (sampleRate * durationInMs / 1000)
    }


}
