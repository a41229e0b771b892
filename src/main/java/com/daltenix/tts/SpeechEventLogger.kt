/*
 * Writes one-line speech event logs tagged "SPEECH" through LogUtils, with ASR and TTS events
 * sharing one format from writeLog. ASR logging also tracks, per component, when input was
 * finished. A FINISH_INPUT event stores a marker. A start event clears it. Every other event of
 * that component then reports how long after the finish it happened.
 */
package com.daltenix.tts

import java.util.concurrent.ConcurrentHashMap

object SpeechEventLogger {

    private data class FinishMarker(
        val wallTimeMs: Long,
        val monotonicNanos: Long
    )

    /**
     * Keyed by component and shared across threads. A marker stays until a start event removes it
     * or a later FINISH_INPUT overwrites it, so every event after a finish is timed against the
     * latest finish.
     */
    private val activeTimers = ConcurrentHashMap<String, FinishMarker>()

    fun logAsr(
        component: String,
        event: String,
        languageCode: String,
        details: String = ""
    ) {
        val nowWallMs = System.currentTimeMillis()
        val nowNanos = System.nanoTime()
        /**
         * Any event name beginning with FINISH_INPUT counts, so variants with suffixes also set a
         * marker.
         */
        val isFinish = event.startsWith("FINISH_INPUT")
        val startsNewSession = event == "START_REQUEST" || event == "STARTED" || event == "START"

        /**
         * Clearing before the finish check means events of a new session never report time since
         * an earlier session's finish.
         */
        if (startsNewSession) {
            activeTimers.remove(component)
        }

        if (isFinish) {
            activeTimers[component] = FinishMarker(nowWallMs, nowNanos)
        }

        val timer = activeTimers[component]
        /**
         * Uses nanoTime so wall-clock changes can't skew the gap. A finish at nanoTime
         * 5_000_000_000 and an event at 5_250_000_000 gives (250_000_000 / 1_000_000) = 250 ms.
         * The finish event itself gets null here.
         */
        val afterFinishMs = timer
            ?.takeIf { !isFinish }
            ?.let { ((nowNanos - it.monotonicNanos) / 1_000_000).coerceAtLeast(0) }

        val timingSuffix = buildString {
            append("timestampMs=").append(nowWallMs)
            // On the finish event itself, finishAtMs equals its own timestamp.
            if (isFinish) {
                append(" finishAtMs=").append(nowWallMs)
            }
            if (afterFinishMs != null) {
                append(" finishAtMs=").append(timer?.wallTimeMs)
                append(" afterFinishMs=").append(afterFinishMs)
            }
            if (details.isNotBlank()) {
                append(' ').append(details)
            }
        }
        writeLog("ASR", component, event, languageCode, timingSuffix)
    }

    fun logTts(
        component: String,
        event: String,
        languageCode: String,
        details: String = ""
    ) {
        val detailText = details.takeIf { it.isNotBlank() }?.let { " $it" } ?: ""
        writeLog("TTS", component, event, languageCode, "timestampMs=${System.currentTimeMillis()}$detailText")
    }

    private fun writeLog(
        capability: String,
        component: String,
        event: String,
        languageCode: String,
        details: String
    ) {
        val detailText = details.takeIf { it.isNotBlank() }?.let { " $it" } ?: ""
        LogUtils.log(
            buildString {
                append("[SPEECH] capability=").append(capability)
                append(" component=").append(component)
                append(" event=").append(event)
                // A blank language code is written as "unknown" rather than left empty.
                append(" languageCode=").append(languageCode.ifBlank { "unknown" })
                append(detailText)
            },
            "SPEECH"
        )
    }
}
