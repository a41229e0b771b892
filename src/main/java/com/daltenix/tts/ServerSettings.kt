package com.daltenix.tts

import java.net.URI

/**
 * Where the fixed server addresses of the code point. The system property daltenix.server (for
 * example http://127.0.0.1:8080) sends every one of them to that server instead, path and query
 * kept; ws and wss addresses become ws or wss of the same server.
 */
object ServerSettings {
    const val PROPERTY = "daltenix.server"

    /** The backend that relative request paths go to. */
    val baseUrl: String
        get() = url("https://api.service.example")

    fun url(fixed: String): String {
        val local = System.getProperty(PROPERTY)?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: return fixed
        val uri = URI(fixed)
        val rest = (uri.rawPath ?: "") + (uri.rawQuery?.let { "?$it" } ?: "")
        return if (uri.scheme == "ws" || uri.scheme == "wss") local.replaceFirst("http", "ws") + rest else local + rest
    }
}
