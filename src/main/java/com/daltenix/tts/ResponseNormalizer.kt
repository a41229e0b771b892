/*
 * Rewrites a translation response that has a data array into one flat success object or an error
 * object. The success object holds from, to and src from the request and the translated text as
 * both text and dst. A response is returned unchanged if it is blank, already has a data object
 * with dst, has no object as the first element of a data array, or fails to parse.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.TranslateBody
import com.google.gson.JsonObject
import com.google.gson.JsonParser

fun normalizeResponse(
    response: String,
    request: TranslateBody
): String {
    if (response.isBlank()) return response

    return try {
        val json = JsonParser.parseString(response).asJsonObject
        // A data object that already holds dst means the response is in the target shape.
        if (json.get("data")?.takeIf { it.isJsonObject }?.asJsonObject?.has("dst") == true) {
            return response
        }

        val data = json.get("data")
            ?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?.firstOrNull()
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject

        if (data == null) {
            response
        } else {
            // Missing codes count as 0 and missing success flags count as true. The call fails
            // only on a nonzero code, a false flag, or inner data that is absent or null.
            val topCode = json.get("code")?.asInt ?: 0
            val dataCode = data.get("code")?.asInt ?: 0
            val success = topCode == 0 && dataCode == 0 &&
                (json.get("success")?.asBoolean ?: true) &&
                (data.get("success")?.asBoolean ?: true) &&
                data.has("data") && !data.get("data").isJsonNull

            if (success) {
                // If the inner data is an object, asString throws and the catch returns the
                // original response.
                val dst = data.get("data").asString
                JsonObject().apply {
                    addProperty("message", "")
                    addProperty("status", 200)
                    addProperty("code", 0)
                    add("data", JsonObject().apply {
                        addProperty("from", request.from)
                        addProperty("to", request.to)
                        addProperty("text", dst)
                        addProperty("src", request.text)
                        addProperty("dst", dst)
                    })
                }.toString()
            } else {
                // The inner code wins over the top one, and 400 is used when both are 0. For
                // example, top code 500 with inner code 0 gives status and code 500, while both
                // codes 0 with success false gives 400.
                val finalStatus = dataCode.takeIf { it != 0 }
                    ?: topCode.takeIf { it != 0 }
                    ?: 400
                // A blank or missing inner message falls back to the top-level message, and then
                // to an empty string.
                val message = data.get("message")?.asString?.takeIf { it.isNotBlank() }
                    ?: json.get("message")?.asString
                    ?: ""
                JsonObject().apply {
                    addProperty("message", message)
                    addProperty("status", finalStatus)
                    addProperty("code", finalStatus)
                }.toString()
            }
        }
    } catch (e: Throwable) {
        response
    }
}
