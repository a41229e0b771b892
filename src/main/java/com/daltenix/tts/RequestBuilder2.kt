/*
 * Aliases ApiRequest and ApiClient, and wraps WebSocket opening so that it goes through
 * openWebSocket.
 */
package com.daltenix.tts

/** The request that ApiClient's blocks configure. */
typealias RequestBuilder2 = ApiRequest

typealias HttpClient = ApiClient

object WebSocketHelper {
    fun newWebSocket(client: okhttp3.OkHttpClient, request: okhttp3.Request, listener: okhttp3.WebSocketListener): okhttp3.WebSocket =
        client.openWebSocket(request, listener)
}
