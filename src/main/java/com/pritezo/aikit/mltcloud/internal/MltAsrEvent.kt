/*
 * Parsed ASR outcomes: partial or final sentence text, no match, session stopped, or a coded
 * failure.
 */
package com.pritezo.aikit.mltcloud.internal

internal sealed class MltAsrEvent {
    data class Partial(val text: String) : MltAsrEvent()

    data class SentenceFinal(val text: String) : MltAsrEvent()

    object NoMatch : MltAsrEvent()

    object SessionStopped : MltAsrEvent()

    data class Failure(val code: Int, val msg: String) : MltAsrEvent()
}
