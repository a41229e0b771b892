/*
 * Mutable holder for one voice-chat intent result; every field is nullable and is printed by
 * toString.
 */
package com.pellanex.sdk.core.model

class VoiceChatIntent {
    var intent: String? = null
    var query: String? = null
    var requestId: String? = null
    var value: String? = null

    override fun toString(): String {
        return "intent = $intent ,query = $query ,requestId = $requestId ,value = $value"
    }
}
