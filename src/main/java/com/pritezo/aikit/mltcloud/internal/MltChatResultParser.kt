package com.pritezo.aikit.mltcloud.internal

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses MLT Chat payloads. Two wire shapes share this entry point:
 *
 *  - **DOMESTIC**: flat `{qid, ended, data: {answer}}`. The `qid` is required;
 *    an empty one is invalid and a mismatching one is stale.
 *  - **OVERSEAS**: `{choices: [{delta: {content}, finish_reason}]}`. The `qid`
 *    is optional; if present it must be a string, and a mismatch is stale.
 */
internal object MltChatResultParser {

    /**
     * Returns the parsed DOMESTIC event, or null when the payload is stale or invalid.
     */
    fun parseDomestic(json: String, expectQid: String): MltChatEvent? =
        (classifyDomestic(json, expectQid) as? MltChatParseResult.Event)?.value

    /**
     * Classifies a DOMESTIC payload against the expected qid.
     */
    fun classifyDomestic(json: String, expectQid: String): MltChatParseResult = runCatching {
        // Malformed JSON or any thrown parse error becomes Invalid through getOrElse.
        val root = JSONObject(json)
        val qid = root.optString("qid")
        // optString yields "" when qid is absent, so a missing and an empty qid are both Invalid
        // and are checked before staleness.
        if (qid.isEmpty()) return@runCatching MltChatParseResult.Invalid
        if (qid != expectQid) return@runCatching MltChatParseResult.FilteredStale
        // ended may be a number or a string; only 1 / "1" means ended.
        val ended = when (val raw = root.opt("ended")) {
            is Number -> raw.toInt() == 1
            is String -> raw.trim() == "1"
            else -> false
        }
        val data = root.optJSONObject("data")
        // A missing data object or answer still yields an Event, with an empty delta.
        val answer = data?.takeUnless { it.isNull("answer") }?.optString("answer").orEmpty()
        MltChatParseResult.Event(MltChatEvent(delta = answer, ended = ended))
    }.getOrElse { MltChatParseResult.Invalid }

    /** Returns the parsed OVERSEAS event, or null when the payload is stale or invalid. */
    fun parseOverseas(json: String, expectQid: String): MltChatEvent? =
        (classifyOverseas(json, expectQid) as? MltChatParseResult.Event)?.value

    /**
     * Classifies an OVERSEAS payload. An explicit qid mismatch is stale;
     * a missing or matching qid is valid; any other payload is invalid.
     */
    fun classifyOverseas(json: String, expectQid: String): MltChatParseResult = runCatching {
        val root = JSONObject(json)
        // qid is optional; if present, a mismatch is treated as stale.
        if (root.has("qid")) {
            // A qid that is present but not a string, such as 42, is Invalid rather than coerced.
            val qid = strictString(root, "qid") ?: return@runCatching MltChatParseResult.Invalid
            if (qid != expectQid) return@runCatching MltChatParseResult.FilteredStale
        }
        val choices = root.opt("choices") as? JSONArray
            ?: return@runCatching MltChatParseResult.Invalid
        // Only the first choice is read. An empty array gives null here and so is Invalid.
        val choice = choices.opt(0) as? JSONObject
            ?: return@runCatching MltChatParseResult.Invalid
        val finish = when (val value = choice.opt("finish_reason")) {
            null, JSONObject.NULL -> null
            is String -> value
            else -> return@runCatching MltChatParseResult.Invalid
        }
        // Only "stop" ends the answer. Any other reason string, or null, leaves ended false.
        val ended = finish == "stop"
        val delta = choice.opt("delta") as? JSONObject
            ?: return@runCatching MltChatParseResult.Invalid
        val content = when (val value = delta.opt("content")) {
            null, JSONObject.NULL -> if (ended) {
                // Terminal frames may omit content. A non-terminal
                // frame still needs content.
                ""
            } else {
                return@runCatching MltChatParseResult.Invalid
            }
            is String -> value
            else -> return@runCatching MltChatParseResult.Invalid
        }
        // A non-terminal frame with "" content is Invalid. Only an ended frame may carry an empty
        // delta.
        if (content.isEmpty() && !ended) {
            return@runCatching MltChatParseResult.Invalid
        }
        MltChatParseResult.Event(MltChatEvent(delta = content, ended = ended))
    }.getOrElse { MltChatParseResult.Invalid }

    private fun strictString(root: JSONObject, name: String): String? {
        return root.opt(name) as? String
    }
}
