/*
 * Turns one line of a streamed model reply into a single chat.completion.chunk JSON string tagged
 * with the caller's qid, or null when the line should be dropped. convertLine strips an optional
 * "data:" prefix. It then either patches an object that already has choices or maps one of three
 * Responses-style shapes onto buildChunk. Any parse or cast failure inside runCatching yields null
 * instead of an exception. Neither method keeps state between calls.
 */
package com.daltenix.eyeEar.helpers

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object ChatChunkConverter {

    // Normalizes a streamed line (chat completions or responses API) into a chat.completion.chunk JSON tagged with qid.
    fun convertLine(rawLine: String, qid: String): String? {
        val line = if (rawLine.startsWith("data:")) rawLine.removePrefix("data:").trim()
                   else rawLine.trim()
        // Blank lines and the [DONE] terminator produce no chunk.
        if (line.isEmpty() || line == "[DONE]") return null
        return runCatching {
            val json = JsonParser.parseString(line).asJsonObject

            val choices = json.getAsJsonArray("choices")
            if (choices != null) {
                for (choice in choices) {
                    val obj = choice.asJsonObject
                    // A non-streaming choice carries message instead of delta, and moving it under
                    // delta lets full replies pass the check below; for example
                    // {"message":{"content":"hi"}} becomes {"delta":{"content":"hi"}}.
                    if (!obj.has("delta") && obj.has("message")) {
                        obj.add("delta", obj.get("message").deepCopy())
                        obj.remove("message")
                    }
                }
                // An empty choices array, or any choice still lacking delta, drops the whole line.
                if (choices.size() == 0 || !choices.all { it.isJsonObject && it.asJsonObject.has("delta") }) return null
                // qid is added to the parsed object itself, so its other fields pass through
                // unchanged.
                json.addProperty("qid", qid)
                json.toString()

            } else {
                when {
                    json.get("type")?.asString == "response.output_text.delta" -> {
                        // A missing item_id or delta falls back to an empty string, not null.
                        val id = json.get("item_id")?.asString ?: ""
                        val content = json.get("delta")?.asString ?: ""
                        buildChunk(qid, id, content, finishReason = null)
                    }

                    json.get("type")?.asString == "response.completed" -> {
                        val id = json.getAsJsonObject("response")?.get("id")?.asString ?: ""
                        // The completion event carries no text and only emits finish_reason
                        // "stop".
                        buildChunk(qid, id, "", finishReason = "stop")
                    }

                    json.get("object")?.asString == "response" -> {
                        // Concatenate all output_text parts of every output item
                        val parts = json.getAsJsonArray("output")
                            ?.mapNotNull { it.asJsonObject.getAsJsonArray("content") }
                            ?.flatMap { content ->
                                content.mapNotNull { item ->
                                    item.asJsonObject.takeIf { it.get("type")?.asString == "output_text" }
                                        ?.get("text")?.asString
                                }
                            }
                            ?: emptyList()
                        val text = parts.joinToString("")
                        // A response object with no output_text yields null rather than an empty
                        // stop chunk.
                        if (text.isEmpty()) return null
                        val id      = json.get("id")?.asString ?: ""
                        // created_at defaults to 0 when absent.
                        val created = json.get("created_at")?.asLong ?: 0L
                        val model   = json.get("model")?.asString ?: ""
                        buildChunk(qid, id, text, finishReason = "stop", created, model)
                    }

                    else -> null
                }
            }
        }.getOrNull()
    }

    fun buildChunk(
        qid: String,
        id: String,
        content: String,
        finishReason: String?,
        created: Long = 0L,
        model: String = ""
    ): String {
        // serializeNulls writes system_fingerprint, logprobs and a null finish_reason as explicit
        // JSON nulls instead of omitting them.
        val gson = GsonBuilder().serializeNulls().create()
        // The output always has exactly one choice at index 0, whose delta holds only content.
        return gson.toJson(mapOf(
            "qid"                to qid,
            "id"                 to id,
            "object"             to "chat.completion.chunk",
            "created"            to created,
            "model"              to model,
            "system_fingerprint" to null,
            "obfuscation"        to "",
            "choices"            to listOf(mapOf(
                "index"         to 0,
                "delta"         to mapOf("content" to content),
                "logprobs"      to null,
                "finish_reason" to finishReason
            ))
        ))
    }
}
