/*
 * Holds one session message for Gson. Only event_id and session_id are renamed from snake_case
 * keys, and every field is nullable and defaults to null.
 */
package com.daltenix.eyeEar.data

import com.google.gson.annotations.SerializedName

data class Session(
    @SerializedName("event_id") val eventId: String ?= null,
    @SerializedName("session_id") val sessionId: String ?= null,
    val type: String ?= null,
    val payload: SessionPayload ?= null,
    val token: String ?= null,
    val device_sn: String ?= null,
    val tenant_code:String ?= null,
    val config_code:String ?= null,
    val ext: String ?= null,
    val response_id: String ?= null,
    val config: String ?= null,
)
