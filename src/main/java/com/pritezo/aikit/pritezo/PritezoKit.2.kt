package com.pritezo.aikit.pritezo

import com.pritezo.aikit.pritezo.internal.mapProtocolErrorCode
import org.json.JSONObject
import timber.log.Timber

/**
 * Tags are built by appending to this prefix, e.g. "Pritezo#Kit".
 */
internal const val TAG_PREFIX = "Pritezo#"

// ═══════════════════════════════════════════════════════════════
// Runtime Config 解析
// ═══════════════════════════════════════════════════════════════

/**
 * 解析 runtime-config 响应 JSON 并写入 [PritezoChannelConfig]。
 *
 * 字段路由：
 *   - version             → PritezoChannelConfig.runtimeVersion
 *   - channel_strategy    → runtimeChannelDefault / runtimePritezoWeight / runtimeChannelFallback
 *   - agent               → runtimeAgentId / Name / SystemPrompt / VoiceId
 *   - feature_flags       → runtime* feature flag 字段（仅写入 JSON 中存在的键）
 *   - transcribe          → runtimeTranscribe（PritezoTranscribeConfig 快照）
 *
 * 缺失字段使用 null/false/0 默认值；空字符串一律归一化为 null。
 */
internal fun applyRuntimeConfig(json: JSONObject) {
    PritezoChannelConfig.runtimeVersion =
        json.optString("version").takeIf { it.isNotEmpty() }

    val strategy = json.optJSONObject("channel_strategy")
    // If channel_strategy is absent, the old strategy values are kept. If it is present, any
    // missing sub-key resets its field to null or 0.
    if (strategy != null) {
        PritezoChannelConfig.runtimeChannelDefault =
            strategy.optString("default").takeIf { it.isNotEmpty() }
        PritezoChannelConfig.runtimePritezoWeight =
            strategy.optInt("pritezo_weight", 0)
        // A missing fallback array gives null, not an empty list. Empty entries are dropped, so
        // ["a",""] becomes ["a"].
        PritezoChannelConfig.runtimeChannelFallback = strategy.optJSONArray("fallback")
            ?.let { array -> List(array.length()) { idx -> array.optString(idx) }.filter { it.isNotEmpty() } }
    }

    val agent = json.optJSONObject("agent")
    if (agent != null) {
        PritezoChannelConfig.runtimeAgentId =
            agent.optString("agent_id").takeIf { it.isNotEmpty() }
        PritezoChannelConfig.runtimeAgentName =
            agent.optString("name").takeIf { it.isNotEmpty() }
        PritezoChannelConfig.runtimeAgentSystemPrompt =
            agent.optString("system_prompt").takeIf { it.isNotEmpty() }
        PritezoChannelConfig.runtimeAgentVoiceId =
            agent.optString("voice_id").takeIf { it.isNotEmpty() }
    }

    val flags = json.optJSONObject("feature_flags")
    if (flags != null) {
        // Each flag is written only when its key is present, so a missing key keeps the previous
        // value instead of resetting it to false or null.
        if (flags.has("vad_enabled")) {
            PritezoChannelConfig.runtimeVadEnabled = flags.optBoolean("vad_enabled")
        }
        if (flags.has("multi_mode")) {
            PritezoChannelConfig.runtimeMultiMode = flags.optBoolean("multi_mode")
        }
        if (flags.has("duplex_mode")) {
            PritezoChannelConfig.runtimeDuplexMode =
                flags.optString("duplex_mode").takeIf { it.isNotEmpty() }
        }
        if (flags.has("barge_in_enabled")) {
            PritezoChannelConfig.runtimeBargeInEnabled = flags.optBoolean("barge_in_enabled")
        }
        if (flags.has("translate_enabled")) {
            PritezoChannelConfig.runtimeTranslateEnabled = flags.optBoolean("translate_enabled")
        }
    }

    // 转写能力
    val transcode = json.optJSONObject("transcribe")
    // When present, the whole transcribe snapshot is replaced. A missing locales array becomes an
    // empty list, unlike fallback.
    if (transcode != null) {
        PritezoChannelConfig.runtimeTranscribe = PritezoTranscribeConfig(
            live = transcode.optBoolean("live", false),
            file = transcode.optBoolean("file", false),
            diarization = transcode.optBoolean("diarization", false),
            locales = (transcode.optJSONArray("locales")
                ?.let { array ->
                    List(array.length()) { idx -> array.optString(idx) }
                        .filter { it.isNotEmpty() }
                })
                ?: emptyList(),
            protocolVersion = transcode.optInt("protocol_version", 0),
            maxAudioMs = transcode.optLong("max_audio_ms", 0L),
            maxPcmBytes = transcode.optLong("max_pcm_bytes", 0L),
        )
    }

    // Only the first 32 characters of the system prompt are logged, which keeps log lines short.
    Timber.tag("${TAG_PREFIX}Kit").i(
        "runtime-config applied version=${PritezoChannelConfig.runtimeVersion} " +
            "channelDefault=${PritezoChannelConfig.runtimeChannelDefault} " +
            "pritezoWeight=${PritezoChannelConfig.runtimePritezoWeight} " +
            "vad=${PritezoChannelConfig.runtimeVadEnabled} " +
            "multi=${PritezoChannelConfig.runtimeMultiMode} " +
            "duplex=${PritezoChannelConfig.runtimeDuplexMode} " +
            "bargeIn=${PritezoChannelConfig.runtimeBargeInEnabled} " +
            "translate=${PritezoChannelConfig.runtimeTranslateEnabled} " +
            "transcribe=${PritezoChannelConfig.runtimeTranscribe} " +
            "agentId=${PritezoChannelConfig.runtimeAgentId} " +
            "agentName=${PritezoChannelConfig.runtimeAgentName} " +
            "systemPrompt=${PritezoChannelConfig.runtimeAgentSystemPrompt?.take(32)}",
    )
}

/**
 * 解析设备鉴权响应体：{"authorized": bool, "reason": "..."}。
 *
 * 语义：
 *   - authorized=true → authorized=true, retryable=false
 *   - authorized=false + reason="service_unavailable" → authorized=false, retryable=true
 *   - authorized=false + 其他 reason → authorized=false, retryable=false
 *   - 字段缺失 / JSON 异常 / 空体 → authorized=false, retryable=true, errCode=-1002
 */
internal fun parseDeviceAuthorization(body: String?): DeviceAuthResult {
    // A whitespace-only body is treated like null or empty.
    if (body.isNullOrBlank()) return DeviceAuthResult(
        authorized = false,
        retryable = true,
        errCode = -1002
    )
    // JSONObject throws for text that is not a JSON object, for example an array. getOrElse maps
    // that to the same unavailable result as an empty body.
    return runCatching {
        val o = JSONObject(body)
        // A missing "authorized" key counts as unavailable with -1002, not as a denial.
        if (!o.has("authorized")) {
            DeviceAuthResult(
                authorized = false,
                retryable = true,
                errCode = -1002
            )
        } else if (o.optBoolean("authorized", false)) {
            DeviceAuthResult(
                authorized = true,
                retryable = false,
                errCode = 0
            )
        } else {
            val reason = o.optString("reason")
            DeviceAuthResult(
                authorized = false,
                retryable = reason == "service_unavailable",
                errCode = mapProtocolErrorCode("auth.device_not_authorized")
            )
        }
    }.getOrElse {
        // JSON 解析失败 → 视为服务不可用
        DeviceAuthResult(
            authorized = false,
            retryable = true,
            errCode = -1002
        )
    }
}
