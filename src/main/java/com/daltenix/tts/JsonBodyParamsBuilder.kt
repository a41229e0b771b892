package com.daltenix.tts

import com.google.gson.Gson

internal class JsonBodyParamsBuilder(private val map: Map<*, *>) {
    internal fun buildJsonBody(requestBuilder: RequestBuilder2) {
        // The whole map, serialized by Gson, becomes the JSON request body.
        requestBuilder.setJsonBody(Gson().toJson(map))
    }

}
