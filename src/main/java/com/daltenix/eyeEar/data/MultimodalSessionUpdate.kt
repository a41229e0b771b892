/*
 * Serializes a session.update event with its id and optional LLM and voice overrides into protocol
 * JSON.
 */
package com.daltenix.eyeEar.data

import com.google.gson.JsonObject

data class MultimodalSessionUpdate(
    val event_id: String,
    val config_overrides: MultimodalConfigOverrides,
    val type: String = TYPE
) {
    companion object { const val TYPE = "session.update" }

    fun toProtocolJson(): String = JsonObject().apply {
        val over = JsonObject()
        // Null overrides are left out; with neither set, config_overrides is sent as {}.
        config_overrides.llm_chat_code?.let { over.addProperty("llm_chat_code", it) }
        config_overrides.voice?.let { over.addProperty("voice", it) }

        addProperty("type", type)
        addProperty("event_id", event_id)
        add("config_overrides", over)
    }.toString()
}
