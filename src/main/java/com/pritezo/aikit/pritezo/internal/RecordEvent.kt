package com.pritezo.aikit.pritezo.internal

import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiAsrResult

/**
 * The [RecordEventMapper] decision for one session event.
 * [Ignored] means the frame produced no SDK event (e.g. `tts.start`, unknown type, `transcribe`
 * `session.state=closed`).
 */
internal sealed class RecordEvent {
    /** Session ready (`session.state=ready`). */
    object Ready : RecordEvent()

    /** One or more normalized SDK results to emit, in order. */
    data class Emit(val results: List<AiAsrResult>) : RecordEvent()

    /** Terminal failure carrying the exception to report. */
    data class Failed(val error: AiOperationException) : RecordEvent()

    /** Session completed/closed. */
    object Completed : RecordEvent()

    /**
     * Also returned for text that is not valid JSON; callers take no action and the session does
     * not end.
     */
    object Ignored : RecordEvent()
}
