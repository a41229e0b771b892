package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.CardEnvelope
import com.daltenix.eyeEar.data.Session
import com.daltenix.eyeEar.data.SmartOptionModel
import com.daltenix.eyeEar.interfaces.IAbaseSmart
import com.daltenix.eyeEar.types.MGVADState
import com.daltenix.tts.ServerSettings
import com.google.gson.Gson
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The wire rules shared by the multimodal realtime sessions (SpeechSessionClient and
 * SmartSessionManager). The socket goes to the device record's wsUrl; the first message is
 * session.create, a Session with the record's ws token, SN and tenant, the config code, the option
 * model's JSON and the extra parameters; the server answers session.created with the session id.
 * Server events go to the IAbaseSmart callbacks: card events to the card callbacks, the speech
 * start and stop events to onVADStateChanged (and onVADCompleted), response.text.done to
 * onMessageFinished, response.audio.done to onAudioDataFinished and every other event to
 * onMessage; audio frames to onAudioData.
 */
internal object SessionProtocol {
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    }

    fun newEventId(): String = UUID.randomUUID().toString().replace("-", "")

    /** Throws IllegalArgumentException when the record has no usable wsUrl. */
    fun open(listener: WebSocketListener): WebSocket {
        val url = ServerSettings.url(AppConfig.settings.get().keyResult().wsUrl.orEmpty())
        return client.newWebSocket(Request.Builder().url(url).build(), listener)
    }

    fun createMessage(
        configCode: String?,
        configModel: SmartOptionModel?,
        map: Map<String, String>?,
        settings: Map<String, Any?> = emptyMap(),
    ): String {
        val record = AppConfig.settings.get().keyResult()
        val ext = map.orEmpty() + settings.filterValues { it != null }
        return Gson().toJson(
            Session(
                eventId = newEventId(),
                type = "session.create",
                token = record.wsToken,
                device_sn = record.devicceSN,
                tenant_code = record.tenantCode,
                config_code = configCode,
                config = configModel?.toJsonString(),
                ext = if (ext.isEmpty()) null else Gson().toJson(ext),
            )
        )
    }

    fun event(type: String, sessionId: String?, vararg fields: Pair<String, Any?>): String =
        JSONObject().put("type", type).put("event_id", newEventId()).put("session_id", sessionId)
            .apply { fields.forEach { (key, value) -> put(key, value) } }.toString()

    /** A submitted Session, addressed to the open session when it names none. */
    fun submit(session: Session, sessionId: String?): String =
        Gson().toJson(session.copy(sessionId = session.sessionId ?: sessionId, eventId = session.eventId ?: newEventId()))

    /** The session id of a session.created event, or null for any other event. */
    fun createdSessionId(text: String): String? {
        val json = runCatching { JSONObject(text) }.getOrNull() ?: return null
        return if (json.optString("type") == "session.created") json.optString("session_id") else null
    }

    fun dispatch(text: String, callback: IAbaseSmart?) {
        callback ?: return
        val json = runCatching { JSONObject(text) }.getOrNull()
        val type = json?.optString("type").orEmpty()
        when {
            type.startsWith("response.card.") -> {
                val card = CardEnvelope.parse(text) ?: return
                when {
                    card.isCardLoading() -> callback.onCardLoading(card, text)
                    card.isCardData() -> callback.onCardData(card, text)
                    card.isCardError() -> callback.onCardError(card, text)
                }
            }

            type == "input_audio_buffer.speech_started" ->
                callback.onVADStateChanged(MGVADState.MGVADStateSpeechStart, System.currentTimeMillis() / 1000)

            type == "input_audio_buffer.speech_stopped" -> {
                callback.onVADStateChanged(MGVADState.MGVADStateSpeechEnd, System.currentTimeMillis() / 1000)
                callback.onVADCompleted()
            }

            type == "response.intention" -> callback.onIntentionAction(json?.optString("intent").orEmpty(), json?.optString("text").orEmpty())
            type == "response.text.done" -> callback.onMessageFinished(text)
            type == "response.audio.done" -> callback.onAudioDataFinished(text)
            else -> callback.onMessage(text)
        }
    }
}
