/*
 * Copies a DirectChatBody onto an ApiClient request builder as two headers and a body.
 */
package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.data.DirectChatBody
import com.daltenix.eyeEar.net.ApiClient

class DirectChatPostAction(
    private val body: DirectChatBody,
) : (ApiClient.RequestBuilder) -> Unit {
    override fun invoke(request: ApiClient.RequestBuilder) {
        // A null header object still adds both headers, each with an empty value.
        request.addHeader("api-key", body.header?.api_key ?: "")
        request.addHeader("content-type", body.header?.content_type_2 ?: "")
        request.setBody(body.body)
    }
}
