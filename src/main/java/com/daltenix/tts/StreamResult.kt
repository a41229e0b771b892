/*
 * Represents each stream outcome: a JSON payload, completion, a failure message, or cancellation.
 */
package com.daltenix.tts

sealed class StreamResult {
    data class Payload(val json: String) : StreamResult()
    object Done : StreamResult()
    data class Failure(val message: String) : StreamResult()
    object Cancelled : StreamResult()
}
