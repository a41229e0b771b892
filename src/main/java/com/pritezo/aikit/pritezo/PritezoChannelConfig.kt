package com.pritezo.aikit.pritezo

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Process-wide AI channel configuration for the Pritezo aiEngine.
 *
 * All HTTP endpoints are derived from [authEndpoint]; [setEnvironment] and [host] rewrite
 * both [endpoint] and [authEndpoint].
 */
public object PritezoChannelConfig {

    /** Realtime handshake endpoint. */
    @Volatile
    public var endpoint: String = "wss://ai-test.service.example/v1/realtime"

    /** HTTPS device authorization endpoint. */
    @Volatile
    public var authEndpoint: String = "https://ai-test.service.example/v1/auth/device"

    /** Host part of [authEndpoint]; setting it rewrites both [endpoint] and [authEndpoint]. */
    public var host: String
        get() = authEndpoint.substringAfter("://").substringBefore("/")
        set(value) {
            // Both URLs take the value as their whole authority, so a port such as "host:8443"
            // stays in both. The two writes are not atomic together, so a concurrent reader can
            // briefly see the new endpoint with the old authEndpoint.
            // The system property pritezo.server (e.g. http://127.0.0.1:8080) replaces the host's
            // scheme and authority, for runs and tests on this machine.
            val server = System.getProperty(SERVER_PROPERTY)?.trimEnd('/')
            endpoint = if (server != null) "${server.replaceFirst("http", "ws")}/v1/realtime" else "wss://$value/v1/realtime"
            authEndpoint = "${server ?: "https://$value"}/v1/auth/device"
        }

    /**
     * Switch the production/test AI host.
     */
    @JvmStatic
    public fun setEnvironment(environment: PritezoEnvironment) {
        // This assigns through host so that endpoint and authEndpoint both change. The getter then
        // returns this value.
        host = when (environment) {
            PritezoEnvironment.PRODUCTION -> "ai.service.example"
            PritezoEnvironment.TEST -> "ai-test.service.example"
        }
    }

    @Volatile
    public var forceEnabled: Boolean = false

    @Volatile
    public var runtimeVadEnabled: Boolean? = null

    @Volatile
    public var runtimeBargeInEnabled: Boolean? = null

    @Volatile
    public var runtimeTranslateEnabled: Boolean? = null

    @Volatile
    public var transcribeDiarization: Boolean = false

    @Volatile
    public var translateVoice: String? = null

    /**
     * Translate scene. Whitelisted: "voice" (default) / "simultaneous" / "dialogue";
     * any other value throws [IllegalArgumentException].
     */
    @Volatile
    public var translateScene: String = "voice"
        set(value) {
            // require throws before field is assigned, so a rejected value leaves the previous
            // scene in place.
            require(value in TRANSLATE_SCENES) { "unsupported translate scene: $value" }
            field = value
        }

    /**
     * The initial "voice" goes to the backing field without calling the setter, so this set being
     * initialised later causes no problem.
     */
    private val TRANSLATE_SCENES = setOf("voice", "simultaneous", "dialogue")

    /** Derived `/v1/runtime-config` URL. */
    public val runtimeConfigEndpoint: String
        get() = authEndpoint.substringBefore("/v1/") + "/v1/runtime-config"

    /** Derived `/v1/health/analyze` URL. */
    public val healthAnalyzeEndpoint: String
        get() = authEndpoint.substringBefore("/v1/") + "/v1/health/analyze"

    /** Derived `/v1/health/diet-plan` URL. */
    public val dietPlanEndpoint: String
        get() = authEndpoint.substringBefore("/v1/") + "/v1/health/diet-plan"

    /** Derived `/v1/ai/languages` URL. */
    public val aiLanguagesEndpoint: String
        get() = authEndpoint.substringBefore("/v1/") + "/v1/ai/languages"

    /** Derived `/v1/text/translate` URL. */
    public val textTranslateEndpoint: String
        get() = authEndpoint.substringBefore("/v1/") + "/v1/text/translate"

    /** Derived `/v1/text/summary` URL. */
    public val textSummaryEndpoint: String
        get() = authEndpoint.substringBefore("/v1/") + "/v1/text/summary"

    /** Derived `/v1/text/tts` URL. */
    public val textTtsEndpoint: String
        get() = authEndpoint.substringBefore("/v1/") + "/v1/text/tts"

    /**
     * Build the `/v1/runtime-config` GET URL. A non-blank [mac] is trimmed and appended as
     * the URL-encoded `mac` query parameter.
     */
    @Throws(UnsupportedEncodingException::class)
    public fun runtimeConfigUrl(mac: String?): String {
        // Null, empty or whitespace-only input gives the bare endpoint with no query.
        if (mac.isNullOrBlank()) return runtimeConfigEndpoint
        // Input " AA:BB " is trimmed and encoded, which appends "?mac=AA%3ABB".
        return runtimeConfigEndpoint + "?mac=" + URLEncoder.encode(mac.trim(), "UTF-8")
    }

    @Volatile
    public var runtimeVersion: String? = null

    @Volatile
    public var runtimePritezoWeight: Int? = null

    @Volatile
    public var runtimeChannelDefault: String? = null

    @Volatile
    public var runtimeChannelFallback: List<String>? = null

    @Volatile
    public var runtimeDuplexMode: String? = null

    @Volatile
    public var runtimeMultiMode: Boolean? = null

    @Volatile
    public var runtimeAgentId: String? = null

    @Volatile
    public var runtimeAgentName: String? = null

    @Volatile
    public var runtimeAgentSystemPrompt: String? = null

    @Volatile
    public var runtimeAgentVoiceId: String? = null

    @Volatile
    public var runtimeTranscribe: PritezoTranscribeConfig? = null

    private const val SERVER_PROPERTY = "pritezo.server"

    init {
        if (System.getProperty(SERVER_PROPERTY) != null) host = "ai-test.service.example"
    }
}
