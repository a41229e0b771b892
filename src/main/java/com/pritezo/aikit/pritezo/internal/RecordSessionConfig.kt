/*
 * Fixed settings for one RecordSession: the start frame, mode and TTS flags, input file options,
 * start timing, backpressure policy and finish timeout.
 */
package com.pritezo.aikit.pritezo.internal

import org.json.JSONObject

internal data class RecordSessionConfig(
    val startFrame: JSONObject,
    val transcribe: Boolean,
    val operationId: String?,
    val ttsRequired: Boolean,
    val autoStop: Boolean,
    val originalFileRequired: Boolean,
    val originalFilePath: String?,
    val startInputOnReady: Boolean,
    val dropOnBackpressure: Boolean,
    val finishTimeoutMs: Long
) {
    val name: String
        get() = if (transcribe) "transcribe" else "translate"
}
