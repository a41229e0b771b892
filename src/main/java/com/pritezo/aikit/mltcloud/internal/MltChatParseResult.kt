package com.pritezo.aikit.mltcloud.internal

/**
 * Classification of a chat payload: a parsed event, a stale payload whose qid
 * does not match the expected one, or an invalid payload.
 */
internal sealed interface MltChatParseResult {
    data class Event(val value: MltChatEvent) : MltChatParseResult
    /**
     * A qid mismatch. It is routed to no callback, unlike Invalid.
     */
    object FilteredStale : MltChatParseResult
    object Invalid : MltChatParseResult
}
