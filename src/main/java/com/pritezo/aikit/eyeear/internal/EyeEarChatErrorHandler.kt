/*
 * Recognises a "realtime.error" chat event, builds one readable description from its top-level and
 * payload fields, logs it and fails the emitter. It returns false for a null or different message,
 * and true once the error has been signalled.
 */
package com.pritezo.aikit.eyeear.internal

import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiChatResult
import io.reactivex.rxjava3.core.ObservableEmitter
import org.json.JSONObject
import timber.log.Timber

internal fun handleEyeEarChatError(
    json: JSONObject?,
    emitter: ObservableEmitter<AiChatResult>,
): Boolean {
    if (json?.optString("type") != "realtime.error") {
        return false
    }
    val payload = json.optJSONObject("payload")
    // Top-level fields win over payload ones; for example, with error_code absent and payload code
    // "429" the description gets "code=429".
    val errorCode = json.textOrNull("error_code") ?: payload.textOrNull("code")
    val errorMessage = json.textOrNull("error_message")
        ?: payload.textOrNull("message")
        ?: json.textOrNull("errorMsg")
        ?: json.textOrNull("message")
        ?: "EyeEar 实时请求处理失败"
    val description = listOf(
        "realtime.error: $errorMessage",
        errorCode?.let { "code=$it" },
        json.textOrNull("session_id")?.let { "session_id=$it" },
        json.textOrNull("response_id")?.let { "response_id=$it" },
        json.textOrNull("event_id")?.let { "event_id=$it" },
        (payload?.opt("retryable") as? Boolean)?.let { "retryable=$it" },
    ).filterNotNull().joinToString(", ")
    Timber.tag("Ear#Chat").w("chat realtime error: %s", description)
    // tryOnError does not raise when the stream has already terminated.
    emitter.tryOnError(AiOperationException(description))
    return true
}

private fun JSONObject?.textOrNull(key: String): String? {
    // A missing key, a non-string value, whitespace only and the literal text "null" all count as
    // absent.
    return (this?.opt(key) as? String)?.trim()?.takeUnless { it.isEmpty() || it == "null" }
}
