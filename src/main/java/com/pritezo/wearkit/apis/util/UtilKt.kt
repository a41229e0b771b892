package com.pritezo.wearkit.apis.util

import com.pritezo.wearkit.apis.exception.WKHttpException
import okhttp3.Response
import org.json.JSONObject

/** The body of a successful response as JSON; an unsuccessful one fails with [WKHttpException]. */
fun Response.toJSONObject(): JSONObject {
    if (!isSuccessful) {
        throw WKHttpException(code, message)
    }
    val text = body?.string() ?: ""
    return JSONObject(text)
}
