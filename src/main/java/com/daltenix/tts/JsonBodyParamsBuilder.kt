/*
 * When invoked, serializes the given map to JSON with a fresh Gson and sets it as the request
 * body.
 */
package com.daltenix.tts

import com.google.gson.Gson

internal class JsonBodyParamsBuilder(private val map: Map<*, *>) : (RequestBuilder2) -> Unit {

    override fun invoke(requestBuilder: RequestBuilder2) = buildJsonBody(requestBuilder)
    internal fun buildJsonBody(requestBuilder: RequestBuilder2) {
        requestBuilder.setJsonBody(Gson().toJson(map))
    }

}
