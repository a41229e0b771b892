/*
 * Configures a request by adding each formFields entry as a header, using its toString value, and
 * then setting rawBody as the body.
 */
package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.net.ApiClient

class FormPostAction(
    private val formFields: Map<String, Any>,
    private val rawBody: String,
) : (ApiClient.RequestBuilder) -> Unit {
    override fun invoke(request: ApiClient.RequestBuilder) {
        formFields.forEach { (key, value) -> request.addHeader(key, value.toString()) }
        request.setBody(rawBody)
    }
}
