/*
 * Splits a Server-Sent Events stream into data payloads and classifies a single payload as a
 * TextSseEvent. readSseEvents handles only the framing and passes raw strings to its callback.
 * parseTextSseData is the separate step that parses one such string.
 */
package com.pritezo.aikit.pritezo.internal

import okio.BufferedSource
import org.json.JSONObject

/** 解析单条 SSE data JSON。无法识别返回 null。 */
internal fun parseTextSseData(data: String): TextSseEvent? {
    val json = runCatching { JSONObject(data) }.getOrNull() ?: return null
    // Precedence is error, then done, then delta, so a payload with both done:true and a delta
    // becomes Done.
    json.optJSONObject("error")?.let {
        return TextSseEvent.Error(
            code = it.optString("code").takeIf { c -> c.isNotEmpty() },
            message = it.optString("message").takeIf { m -> m.isNotEmpty() },
        )
    }
    // done without a text field gives Done(""), since optString defaults to an empty string.
    if (json.optBoolean("done", false)) return TextSseEvent.Done(json.optString("text"))
    if (json.has("delta")) return TextSseEvent.Delta(json.optString("delta"))
    return null
}

/**
 * 按 SSE 帧逐事件读取（字段按行 `<name>:<value>`，首个空格可跳过，空行终止一条事件；
 * 仅处理 `data:` 字段，`:` 开头为注释）。即使服务端不发末尾空行，源关闭时也派发缓冲事件；
 * 多 data 行以 `\n` 连接。[onEvent] 返回 false 即停止读取。
 */
internal fun readSseEvents(source: BufferedSource, onEvent: (String) -> Boolean) {
    val data = StringBuilder()
    var hasData = false
    while (true) {
        val line = source.readUtf8Line() ?: break
        when {
            line.isEmpty() -> {
                if (hasData) {
                    val event = data.toString()
                    data.setLength(0)
                    hasData = false
                    if (!onEvent(event)) return
                }
            }
            line.startsWith(":") -> Unit
            else -> {
                // A line without a colon uses the whole line as the field name, so a bare data
                // line adds an empty value.
                val field = line.substringBefore(':')
                if (field == "data") {
                    var value = if (line.length > field.length) line.substring(field.length + 1) else ""
                    // Only one leading space is dropped: "data:  x" yields " x".
                    if (value.startsWith(" ")) value = value.substring(1)
                    if (hasData) data.append('\n')
                    data.append(value)
                    hasData = true
                }
            }
        }
    }
    // Flushes an unterminated final event; its callback result is ignored.
    if (hasData) onEvent(data.toString())
}
