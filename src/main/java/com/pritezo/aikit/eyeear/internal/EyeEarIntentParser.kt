/*
 * Turns EyeEar responses into AiChatResult.OnIntent values. parseIntentionAction handles a single
 * typed action, while parseResponseCreatedIntent walks a JSON array of intents. Both hand command
 * objects to parseCommand, which maps the command "name" to an intent string. For play_music and
 * volume_set, parseCommand also attaches a JSON value built by the helpers. Bad JSON or unknown
 * names give null or are skipped rather than throwing.
 */
package com.pritezo.aikit.eyeear.internal

import com.pritezo.aikit.model.AiChatResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps EyeEar command responses to SDK intents.
 */
internal object EyeEarIntentParser {

    /**
     * "visual_qa" always yields photo.understand, with a null prompt if the payload is not JSON.
     * "command" payloads go through parseCommand, and any other type returns null.
     */
    fun parseIntentionAction(type: String, payload: String, requestId: String): AiChatResult.OnIntent? {
        if (type == "visual_qa") {
            val prompt = runCatching { JSONObject(payload) }
                .getOrNull()
                ?.optString("prompt")
            return AiChatResult.OnIntent(requestId, "photo.understand", prompt)
        }
        if (type != "command") {
            return null
        }
        val command = runCatching { JSONObject(payload) }.getOrNull() ?: return null
        return parseCommand(command, requestId)
    }

    fun parseResponseCreatedIntent(
        intentPayload: String?,
        requestId: String,
        fallbackAsrText: String? = null,
    ): List<AiChatResult.OnIntent> {
        // Null, blank and the literal text "null" in any case all mean no intents, so a serialized
        // null gives an empty list.
        val trimmed = intentPayload?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
            ?: return emptyList()
        val intents = runCatching { JSONArray(trimmed) }.getOrNull() ?: return emptyList()
        return buildList {
            for (index in 0 until intents.length()) {
                // Entries that are not objects, are not of type "command" or lack "params" are
                // skipped, so one bad entry does not drop the rest. The params object itself
                // carries the command name.
                val item = intents.optJSONObject(index) ?: continue
                if (item.optString("type") != "command") continue
                val params = item.optJSONObject("params") ?: continue
                parseCommand(params, requestId, fallbackAsrText)?.let(::add)
            }
        }
    }

    private fun parseCommand(
        command: JSONObject,
        requestId: String,
        fallbackAsrText: String? = null,
    ): AiChatResult.OnIntent? {
        // A missing "name" reads as an empty string, which falls to else and yields null.
        return when (command.optString("name")) {
            "increase_volume_default" -> AiChatResult.OnIntent(requestId, "volume.up")
            "decrease_volume_default" -> AiChatResult.OnIntent(requestId, "volume.down")
            "music_pause" -> AiChatResult.OnIntent(requestId, "music.stop")
            "previous" -> AiChatResult.OnIntent(requestId, "music.prev")
            "next" -> AiChatResult.OnIntent(requestId, "music.next")
            "play_music" -> AiChatResult.OnIntent(requestId, "music.play", null, buildMusicPlayValue(command.optJSONObject("params")))
            "start_audio" -> AiChatResult.OnIntent(requestId, "recording.start")
            "start_video" -> AiChatResult.OnIntent(requestId, "video.start")
            "end_video" -> AiChatResult.OnIntent(requestId, "video.stop")
            "stop_answer" -> AiChatResult.OnIntent(requestId, "dialog.exit")
            "find_phone" -> AiChatResult.OnIntent(requestId, "find.phone")
            "stop_find_phone" -> AiChatResult.OnIntent(requestId, "stop.phone")
            "take_photo" -> AiChatResult.OnIntent(requestId, "photo.start")
            "volume_set" -> {
                val params = command.optJSONObject("params") ?: return null
                val volume = params.optString("volume")
                // For example, {"volume":"8","type":"2"} gives the value
                // {"control":"call","volume":"8"}. The volume string is passed through unchecked.
                if (volume.isEmpty()) null else AiChatResult.OnIntent(
                    requestId,
                    "volume.set",
                    null,
                    buildVolumeSetValue(params.optString("type"), volume),
                )
            }
            "shutdown" -> AiChatResult.OnIntent(requestId, "device.shutdown")
            "location.query", "location_required" -> {
                // The command's own asrText wins, and fallbackAsrText is used only when that is
                // empty after trimming. If both are empty, the intent carries null.
                val asrText = command.optString("asrText").trim().ifEmpty { fallbackAsrText?.trim().orEmpty() }
                    .takeIf { it.isNotEmpty() }
                AiChatResult.OnIntent(requestId, "location.query", asrText)
            }
            else -> null
        }
    }

    private fun buildVolumeSetValue(type: String?, volume: String): String {
        // Any other type, including null or empty, maps to multimedia.
        val control = when (type) {
            "0" -> "system"
            "2" -> "call"
            else -> "multimedia"
        }
        return JSONObject()
            .put("control", control)
            .put("volume", volume)
            .toString()
    }

    /**
     * Only non-blank string values of song and artist are copied. With neither present, play_music
     * carries a null value.
     */
    private fun buildMusicPlayValue(params: JSONObject?): String? {
        val metadata = JSONObject()
        listOf("song", "artist").forEach { key ->
            (params?.opt(key) as? String)?.takeIf { it.isNotBlank() }?.let { metadata.put(key, it) }
        }
        return metadata.takeIf { it.length() > 0 }?.toString()
    }
}
