/*
 * Pairs a voice name with default raw, mono, 16 kHz, 16-bit output settings.
 */
package com.daltenix.ctc.base

data class SimultaneousInterpretationTTS(
    val vcn: String? = "x2_catherine",//发音人
    val tts_results: SimultaneousInterpretationTTSResult? = SimultaneousInterpretationTTSResult()
)
