/*
 * Sets up a chat POST on a RequestBuilder2, adding ak and sn query parameters from the key result
 * and the Gson-serialized chat request as JSON body.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.ChatBodyRequest
import com.daltenix.ctc.base.KeyResult
import com.google.gson.Gson

class ChatPostConfigurer(
    val keyResult: KeyResult,
    val chatRequest: ChatBodyRequest
) : (RequestBuilder2) -> Unit {
    fun configurePost(post: RequestBuilder2) {
        post.addQueryParam("ak", keyResult.overSeaAk)
        post.addQueryParam("sn", keyResult.deviceId)
        val jsonSt = Gson().toJson(chatRequest)
        post.setJsonBody(jsonSt)
    }

    /**
     * Lets an instance be passed wherever a builder function is expected.
     */
    override fun invoke(post: RequestBuilder2) {
        configurePost(post)
    }
}
