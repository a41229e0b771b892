package com.pritezo.aikit.pritezo.internal

import com.pritezo.aikit.model.AiChatLocation
import com.pritezo.aikit.pritezo.PritezoChannelConfig
import org.json.JSONObject

/**
 * Sent as protocol_version in every session.start built here.
 */
internal const val PROTOCOL_VERSION = 1

/** session.start JSON. mac 非空才放入. */
internal fun buildSessionStart(
    locale: String,
    vadEnabled: Boolean,
    multiModeEnabled: Boolean,
    mac: String,
    location: AiChatLocation? = null,
): JSONObject = JSONObject().put("type", "session.start")
    .put("protocol_version", PROTOCOL_VERSION).put("mode", "dialog")
    .put("locale", locale).put("vad_enabled", vadEnabled).put("multi_mode", multiModeEnabled)
    .put("client_capabilities", JSONObject().put("aec", true).put("playback_flush", true))
    .also { if (mac.isNotBlank()) it.put("mac", mac) }
    .also { obj -> location?.let { it.toProtocolJson()?.let { json -> obj.put("location", json) } } }

/**
 * Effective multi_mode for this session given the LOCAL capability and the runtime bundle override.
 * • runtimeMultiMode == null (bundle has no key): follow local.
 * • runtimeMultiMode == true : follow local.
 * • runtimeMultiMode == false: multi_mode is off.
 */
internal fun effectiveMultiMode(local: Boolean): Boolean =
    if (PritezoChannelConfig.runtimeMultiMode ?: local) local else false

/**
 * Uplink gate: audio is sent while AEC is on, or while the far end is not speaking.
 */
internal fun shouldSendUplink(aec: Boolean, speaking: Boolean): Boolean =
    aec || !speaking
