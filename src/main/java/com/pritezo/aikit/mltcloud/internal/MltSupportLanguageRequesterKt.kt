/*
 * Parses the language-list response into MltSupportLanguage objects and rejects the whole response
 * if the status or any item is malformed. A missing key makes org.json throw JSONException, and a
 * failed require throws IllegalArgumentException.
 */
package com.pritezo.aikit.mltcloud.internal

import com.pritezo.aikit.mltcloud.MltSupportLanguage
import org.json.JSONObject

internal fun parseMltSupportLanguages(json: String): List<MltSupportLanguage> {
    val root = JSONObject(json)
    // Both checks must pass: code 0 with success false is rejected.
    require(root.getInt("code") == 0 && root.getBoolean("success")) { "响应状态失败" }
    val data = root.getJSONArray("data")
    return List(data.length()) { index ->
        val item = data.getJSONObject(index)
        // The code must be a non-blank string, so a numeric code fails the cast and throws. The
        // status and sortOrder fields become null when they are absent or JSON null.
        MltSupportLanguage(
            code = requireNotNull((item.get("code") as? String)?.takeIf { it.isNotBlank() }) { "语言 code 无效" },
            name = item.nullableString("name"),
            targetCode = item.nullableString("targetCode"),
            status = if (item.isNull("status")) null else item.getInt("status"),
            sortOrder = if (item.isNull("sortOrder")) null else item.getInt("sortOrder"),
            prompt = item.nullableString("prompt")
        )
    }
}

/**
 * Returns null for a missing key or a JSON null, and rejects any value that is not a string, for
 * example 5, instead of converting it.
 */
private fun JSONObject.nullableString(name: String): String? {
    if (isNull(name)) return null
    val value = get(name)
    require(value is String) { "$name 必须为字符串" }
    return value
}
