/*
 * Builds the JSON objects for client-to-server uplink frames, one function per frame type, each
 * setting a `type` discriminator plus the id the frame is keyed by. The location frame hands
 * coordinate encoding to toProtocolJson, so an invalid point is reported the same way as a missing
 * one.
 */
package com.pritezo.aikit.pritezo.internal

import com.pritezo.aikit.model.AiChatLocation
import org.json.JSONObject

// ---- client → server 上行帧 ----

internal fun buildPhotoUpload(responseId: String, format: String, imageBase64: String): JSONObject =
    JSONObject()
        .put("type", "photo.upload")
        .put("response_id", responseId)
        .put("format", format)
        .put("image_base64", imageBase64)

internal fun buildPhotoCancel(responseId: String): JSONObject =
    JSONObject().put("type", "photo.cancel").put("response_id", responseId)

/**
 * A failed ack also gets a fixed `error` of execution_failed next to status failed, while a
 * successful ack carries only status success.
 */
internal fun buildIntentAck(commandId: String, success: Boolean): JSONObject =
    JSONObject().put("type", "intent.ack").put("command_id", commandId).apply {
        if (success) put("status", "success") else put("status", "failed").put("error", "execution_failed")
    }

internal fun buildAudioCommit(clientTurnId: String): JSONObject =
    JSONObject().put("type", "audio.commit").put("client_turn_id", clientTurnId)

internal fun buildControlCancel(responseId: String): JSONObject =
    JSONObject().put("type", "control.cancel").put("response_id", responseId)

/**
 * 构造 client→server `location.update` 上行帧。
 * `responseId` 为空 → 不带 response_id；非空 → 携带。
 * - 有定位：`{type,(response_id,)location:{latitude,longitude}}`
 * - 定位缺失：`{type,(response_id,)location_status:"failed"}`（两主键互斥，不将 null 坐标当 location 发）
 */
internal fun buildLocationUpdate(responseId: String?, location: AiChatLocation?): JSONObject =
    JSONObject()
        .put("type", "location.update")
        .apply { if (!responseId.isNullOrEmpty()) put("response_id", responseId) }
        .apply {
            // An invalid location also yields null here, so it is sent as location_status failed,
            // exactly like a null location.
            val loc = location?.toProtocolJson()
            if (loc != null) {
                put("location", loc)           // 不带 location_status（互斥）
            } else {
                put("location_status", "failed") // 不带 location（互斥）
            }
        }

/** 定位点 → 上行 location 主键（仅 [latitude]/[longitude]；精度/时间戳不上报）。无效返 null。 */
internal fun AiChatLocation.toProtocolJson(): JSONObject? {
    // Validity is decided by isValid; when it fails nothing is encoded and the caller chooses the
    // fallback.
    if (!isValid()) return null
    return JSONObject()
        .put("latitude", latitude)
        .put("longitude", longitude)
}
