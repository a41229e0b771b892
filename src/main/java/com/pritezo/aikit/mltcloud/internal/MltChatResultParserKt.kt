/*
 * Dispatches a parse result: events go to onEvent, invalid payloads go to onInvalid, and stale
 * payloads are dropped with no callback.
 */
@file:JvmName("MltChatResultParserKt")

package com.pritezo.aikit.mltcloud.internal

internal fun routeMltChatParseResult(
    result: MltChatParseResult,
    onEvent: (MltChatEvent) -> Unit,
    onInvalid: () -> Unit
) {
    when (result) {
        is MltChatParseResult.Event -> onEvent(result.value)
        is MltChatParseResult.FilteredStale -> Unit
        MltChatParseResult.Invalid -> onInvalid()
    }
}
