/*
 * Two audio format kinds, OPUS and PCM, each carrying a sample rate and a channel count.
 */
package com.pritezo.wearkit.apis.model.speech

sealed class WKAudioFormat(val sampleRate: Int, val channels: Int) {
    class OPUS(sampleRate: Int, channels: Int) : WKAudioFormat(sampleRate, channels)
    class PCM(sampleRate: Int, channels: Int) : WKAudioFormat(sampleRate, channels)
}
