package com.pritezo.aikit.pritezo.internal

import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiAsrResult
import com.pritezo.aikit.model.AiTtsResult
import org.json.JSONObject

/**
 * Maps record session events to normalized [AiAsrResult] and terminal [AiOperationException].
 *
 * **Translate**: `asr.delta`/`asr.done`/`translate.delta`/`translate.done`/`tts.*`/
 * `session.state` → [AiAsrResult.OriginalText]/[AiAsrResult.TranslateText], binary TTS PCM, and a
 * synthetic [AiAsrResult.TranslateTts] end segment on `tts.done`; `session.state=closed` →
 * [RecordEvent.Completed].
 *
 * **Transcribe**: `transcript.update` → [AiAsrResult.OriginalText], `transcript.segment` →
 * [AiAsrResult.SpeakerResult] (verbatim raw text), `transcript.completed`+completed →
 * [RecordEvent.Completed], non-completed → [RecordEvent.Failed] with the closing statistics, and
 * `session.state=closed` is ignored.
 *
 * [pendingTtsEnd] lets the caller emit the TTS end segment when no `tts.done` text frame arrived.
 */
internal class RecordEventMapper(
    private val transcribe: Boolean,
    /** Whether TTS audio and the TTS end segment are emitted. */
    private val ttsRequired: Boolean,
) {

    /** Per-index accumulated translate text (delta → snapshot). */
    private val translated = HashMap<Int, StringBuilder>()

    /** Whether `tts.start` was seen and the terminal segment has not been emitted yet. */
    var ttsActive: Boolean = false
        private set

    /** Maps one text frame. */
    fun onText(text: String): RecordEvent {
        // Malformed JSON is dropped instead of failing the session.
        val ev = runCatching { JSONObject(text) }.getOrNull() ?: return RecordEvent.Ignored
        val type = ev.optString("type")
        if (type == "error") {
            // Session-level server error: fails the session.
            val code = ev.optString("code").takeIf { it.isNotEmpty() }
            return RecordEvent.Failed(
                AiOperationException(
                    "server error $code: ${ev.optString("message")}",
                    code = mapRecordTranslateErrorCode(code),
                ),
            )
        }
        if (type == "session.state") {
            return when (ev.optString("state")) {
                "ready" -> RecordEvent.Ready
                // For transcribe `transcript.completed` ends the session, so a closed state is ignored.
                "closed" -> if (transcribe) RecordEvent.Ignored else RecordEvent.Completed
                else -> RecordEvent.Ignored
            }
        }
        // Errors and session state are handled the same way in both modes before this split.
        return if (transcribe) onTranscribe(type, ev, text) else onTranslate(type, ev)
    }

    // -- translate -----------------------------------------------------------------------------

    private fun onTranslate(type: String, ev: JSONObject): RecordEvent {
        // Events without an index all share slot 0.
        val index = ev.optInt("index", 0)
        return when (type) {
            "asr.delta" -> emit(AiAsrResult.OriginalText(index, ev.optString("text"), isComplete = false))
            "asr.done" -> emit(AiAsrResult.OriginalText(index, ev.optString("text"), isComplete = true))
            "translate.delta" -> {
                val acc = translated.getOrPut(index) { StringBuilder() }
                acc.append(ev.optString("delta"))
                // Each delta emits the whole text so far, not the fragment: deltas "Hel" then "lo"
                // emit "Hel" then "Hello".
                emit(AiAsrResult.TranslateText(index, acc.toString(), isComplete = false))
            }
            "translate.done" -> {
                // Snapshot = accumulated deltas, overridden by the inline `text` when present.
                val accumulated = translated.remove(index)?.toString().orEmpty()
                // An empty inline text counts as absent. The removal above clears the slot, so a
                // later delta on this index starts fresh.
                val inline = ev.optString("text").takeIf { it.isNotEmpty() }
                emit(AiAsrResult.TranslateText(index, inline ?: accumulated, isComplete = true))
            }
            "tts.start" -> { ttsActive = true; RecordEvent.Ignored }
            "tts.done" -> { ttsActive = false; if (ttsRequired) emit(ttsEnd()) else RecordEvent.Ignored }
            else -> RecordEvent.Ignored
        }
    }

    // -- transcribe ----------------------------------------------------------------------------

    private fun onTranscribe(type: String, ev: JSONObject, raw: String): RecordEvent = when (type) {
        // Speaker-segment events are forwarded raw for consumer-side parsing.
        "transcript.segment" -> emit(AiAsrResult.SpeakerResult(raw))
        "transcript.update" -> emit(
            AiAsrResult.OriginalText(ev.optInt("index", 0), ev.optString("text"), ev.optBoolean("final", false)),
        )
        "transcript.completed" -> {
            // A missing status reads as "", which is not "completed", so it fails.
            val status = ev.optString("status")
            if (status == "completed") {
                RecordEvent.Completed
            } else {
                // Any other status fails the session, reporting the closing statistics.
                val reason = if (ev.isNull("reason_code")) null else ev.optString("reason_code").takeIf { it.isNotEmpty() }
                // Missing audio counters print as 0.
                val message = "transcribe $status reason=$reason retryable=${ev.optBoolean("retryable", false)} " +
                    "accepted=${ev.optLong("accepted_audio_ms")} processed=${ev.optLong("processed_audio_ms")}"
                RecordEvent.Failed(AiOperationException(message, code = mapRecordTranslateErrorCode(reason)))
            }
        }
        else -> RecordEvent.Ignored
    }

    /**
     * Maps an inbound binary frame: in translate mode with TTS required, non-empty bytes are
     * emitted as TTS audio; otherwise the frame is ignored.
     */
    fun onBinary(bytes: ByteArray): RecordEvent {
        // Empty frames are skipped because a zero-length TTS payload is reserved for the end
        // marker.
        if (transcribe || !ttsRequired || bytes.isEmpty()) return RecordEvent.Ignored
        return emit(
            AiAsrResult.TranslateTts(
                result = AiTtsResult(bytes),
                isComplete = false,
            ),
        )
    }

    /** The pending `tts.start`→`tts.done` end segment, or null when none is active. */
    fun pendingTtsEnd(): AiAsrResult? {
        if (!ttsActive || !ttsRequired) return null // transcribe never has TTS end pending
        // Cleared before returning, so the end segment comes at most once, whether from here or
        // from tts.done.
        ttsActive = false
        return ttsEnd()
    }

    /**
     * Carries no audio; isComplete alone marks the end of TTS.
     */
    private fun ttsEnd() = AiAsrResult.TranslateTts(AiTtsResult(ByteArray(0)), isComplete = true)

    private fun emit(result: AiAsrResult): RecordEvent = RecordEvent.Emit(listOf(result))
}
