/*
 * Holds two optional direct-chat header values.
 */
package com.daltenix.eyeEar.data

data class DirectChatHeader(
    val api_key: String? = null,
    val content_type_2: String? = null
) {
    /**
     * Labels values with hyphenated header names.
     */
    override fun toString(): String {
        return "DirectChatHeader(api-key=$api_key, content-type=$content_type_2)"
    }
}
