/*
 * Converts speech values between the WK API types and the Fc SDK types, in both directions. Every
 * enum-style conversion is an exhaustive when with no else branch, matching constants by name, so
 * a constant added to a source type stops compilation until it is mapped here. Sessions are not
 * copied but wrapped in WrappedSpeechSession, which calls back into this object on each property
 * read or release. The extension functions only forward to the mapTo functions, so changing a
 * mapTo function changes both call styles. Messages keep their numeric type, and only two types
 * get their payload converted.
 */
package com.pritezo.wearkit.fitcloud.ability.speech

import com.pritezo.fitcloud.sdk.model.speech.FcChatTranslateMode
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechAiError
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechAiMessage
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechAiSDK
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechSession
import com.pritezo.fitcloud.sdk.model.speech.FcTranslateLang
import com.pritezo.fitcloud.sdk.model.speech.FcTranslatePlayerState
import com.pritezo.wearkit.apis.model.speech.WKChatTranslateMode
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiError
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiMessage
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiSDK
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.apis.model.speech.WKTranslateLang
import com.pritezo.wearkit.apis.model.speech.WKTranslatePlayerState

import timber.log.Timber

/**
 * Maps between WearKit Speech API types and fitcloud SDK Speech models, in both directions.
 */
internal object SpeechTypeMapper {

    // ========== WrappedSpeechSession ==========

    fun FcSpeechSession.toWKSpeechSession(): WKSpeechSession = WrappedSpeechSession(this)

    // ========== WKSpeechSession -> FcSpeechSession ==========

    /** Alias for [mapToFcSpeechSessionReason] */
    fun WKSpeechSession.Reason.toFcSpeechSessionReason(): FcSpeechSession.Reason =
        mapToFcSpeechSessionReason(this)

    /** Alias for [mapToFcSpeechSessionScene] */
    fun WKSpeechSession.Scene.toFcSpeechSessionScene(): FcSpeechSession.Scene =
        mapToFcSpeechSessionScene(this)

    /** Alias for [mapToFcSpeechSessionSource] */
    fun WKSpeechSession.Source.toFcSpeechSessionSource(): FcSpeechSession.Source =
        mapToFcSpeechSessionSource(this)

    /** Alias for [mapToFcChatTranslateMode] */
    fun WKChatTranslateMode.toFcChatTranslateMode(): FcChatTranslateMode =
        mapToFcChatTranslateMode(this)

    /** Alias for [mapToFcSpeechAiError] */
    fun WKSpeechAiError.toFcSpeechAiError(): FcSpeechAiError =
        mapToFcSpeechAiError(this)

    /** Alias for [mapToFcSpeechAiSDK] */
    fun WKSpeechAiSDK.toFcSpeechAiSDK(): FcSpeechAiSDK =
        mapToFcSpeechAiSDK(this)

    // ========== FcSpeechSession -> WKSpeechSession ==========

    /** Alias for [mapToWkSpeechSessionException] */
    fun FcSpeechSession.Exception.toWkSpeechSessionException(): WKSpeechSession.Exception =
        mapToWkSpeechSessionException(this)

    /** Alias for [mapToWkSpeechSessionFormat] */
    fun FcSpeechSession.Format.toWkSpeechSessionFormat(): WKSpeechSession.Format =
        mapToWkSpeechSessionFormat(this)

    /** Alias for [mapToWkSpeechSessionOrigin] */
    fun FcSpeechSession.Origin.toWkSpeechSessionOrigin(): WKSpeechSession.Origin =
        mapToWkSpeechSessionOrigin(this)

    /** Alias for [mapToWkSpeechSessionScene] */
    fun FcSpeechSession.Scene.toWkSpeechSessionScene(): WKSpeechSession.Scene =
        mapToWkSpeechSessionScene(this)

    /** Alias for [mapToWkSpeechSessionSource] */
    fun FcSpeechSession.Source.toWkSpeechSessionSource(): WKSpeechSession.Source =
        mapToWkSpeechSessionSource(this)

    /** Alias for [mapToWkSpeechAiMessage] */
    fun FcSpeechAiMessage.toWkSpeechAiMessage(): WKSpeechAiMessage =
        mapToWkSpeechAiMessage(this)

    /** Alias for [mapToWkSpeechAiSDK] */
    fun FcSpeechAiSDK.toWkSpeechAiSDK(): WKSpeechAiSDK =
        mapToWkSpeechAiSDK(this)

    /** Alias for [mapToWkTranslateLang] */
    fun FcTranslateLang.toWkTranslateLang(): WKTranslateLang =
        mapToWkTranslateLang(this)

    // ========== WK -> Fc Mapping Methods ==========

    fun mapToFcChatTranslateMode(mode: WKChatTranslateMode): FcChatTranslateMode = when (mode) {
        // Each of the three modes maps to the Fc constant of the same name, one to one.
        WKChatTranslateMode.FACE_TO_FACE -> FcChatTranslateMode.FACE_TO_FACE
        WKChatTranslateMode.PRIVATE -> FcChatTranslateMode.PRIVATE
        WKChatTranslateMode.PORTABLE -> FcChatTranslateMode.PORTABLE
    }

    /**
     * Converts a WK error kind into its SDK counterpart by name; the five constants map one to
     * one.
     */
    fun mapToFcSpeechAiError(e: WKSpeechAiError): FcSpeechAiError = when (e) {
        WKSpeechAiError.AUTH -> FcSpeechAiError.AUTH
        WKSpeechAiError.NETWORK -> FcSpeechAiError.NETWORK
        WKSpeechAiError.UN_SUPPORT -> FcSpeechAiError.UN_SUPPORT
        WKSpeechAiError.UNRECOGNIZED -> FcSpeechAiError.UNRECOGNIZED
        WKSpeechAiError.OTHERS -> FcSpeechAiError.OTHERS
    }

    /**
     * WrappedSpeechSession.release uses this to pass the caller's reason down to the raw session.
     */
    fun mapToFcSpeechSessionReason(reason: WKSpeechSession.Reason): FcSpeechSession.Reason = when (reason) {
        WKSpeechSession.Reason.NONE -> FcSpeechSession.Reason.NONE
        WKSpeechSession.Reason.ERROR_STORAGE -> FcSpeechSession.Reason.ERROR_STORAGE
        WKSpeechSession.Reason.ERROR_PERMISSION -> FcSpeechSession.Reason.ERROR_PERMISSION
        WKSpeechSession.Reason.UNKNOWN -> FcSpeechSession.Reason.UNKNOWN
    }

    /**
     * Must stay the exact inverse of mapToWkSpeechSessionScene below, because scenes travel in
     * both directions; all nine constants map by name.
     */
    fun mapToFcSpeechSessionScene(scene: WKSpeechSession.Scene): FcSpeechSession.Scene = when (scene) {
        WKSpeechSession.Scene.CHAT -> FcSpeechSession.Scene.CHAT
        WKSpeechSession.Scene.RECORD -> FcSpeechSession.Scene.RECORD
        WKSpeechSession.Scene.CALL_RECORD -> FcSpeechSession.Scene.CALL_RECORD
        WKSpeechSession.Scene.TRANSLATE -> FcSpeechSession.Scene.TRANSLATE
        WKSpeechSession.Scene.TAXI -> FcSpeechSession.Scene.TAXI
        WKSpeechSession.Scene.DIAL -> FcSpeechSession.Scene.DIAL
        WKSpeechSession.Scene.ASK -> FcSpeechSession.Scene.ASK
        WKSpeechSession.Scene.CHAT_TRANSLATE_SELF -> FcSpeechSession.Scene.CHAT_TRANSLATE_SELF
        WKSpeechSession.Scene.CHAT_TRANSLATE_PEER -> FcSpeechSession.Scene.CHAT_TRANSLATE_PEER
    }

    /**
     * Inverse of mapToWkSpeechSessionSource, so a source converted out and back returns the same
     * constant.
     */
    fun mapToFcSpeechSessionSource(source: WKSpeechSession.Source): FcSpeechSession.Source = when (source) {
        WKSpeechSession.Source.PHONE_MIC -> FcSpeechSession.Source.PHONE_MIC
        WKSpeechSession.Source.DEVICE_CMD -> FcSpeechSession.Source.DEVICE_CMD
        WKSpeechSession.Source.DEVICE_SCO -> FcSpeechSession.Source.DEVICE_SCO
    }

    /**
     * Inverse of mapToWkSpeechAiSDK, so a provider converted out and back keeps its identity.
     */
    fun mapToFcSpeechAiSDK(sdk: WKSpeechAiSDK): FcSpeechAiSDK = when (sdk) {
        WKSpeechAiSDK.STAR_BURST -> FcSpeechAiSDK.STAR_BURST
        WKSpeechAiSDK.MLT_CLOUD -> FcSpeechAiSDK.MLT_CLOUD
        WKSpeechAiSDK.EYE_EAR -> FcSpeechAiSDK.EYE_EAR
    }

    /**
     * Builds a new WK exception from only errorCode and message; the Fc exception object itself is
     * not passed along.
     */
    fun mapToWkSpeechSessionException(e: FcSpeechSession.Exception): WKSpeechSession.Exception =
        WKSpeechSession.Exception(e.errorCode, e.message)

    // ========== FcSpeechSession Format/Origin/Scene/Source -> WK ==========

    fun mapToWkSpeechSessionFormat(format: FcSpeechSession.Format): WKSpeechSession.Format = when (format) {
        // PCM carries no data and matches by equality, while OPUS is matched by type because each
        // instance carries a frame size; an OPUS with frame size n becomes a WK OPUS with the same
        // n.
        FcSpeechSession.Format.PCM -> WKSpeechSession.Format.PCM
        is FcSpeechSession.Format.OPUS -> WKSpeechSession.Format.OPUS(
            frameSize = format.frameSize
        )
    }

    /**
     * Origin is converted only from Fc to WK; there is no reverse conversion in this object.
     */
    fun mapToWkSpeechSessionOrigin(origin: FcSpeechSession.Origin): WKSpeechSession.Origin = when (origin) {
        FcSpeechSession.Origin.DEVICE -> WKSpeechSession.Origin.DEVICE
        FcSpeechSession.Origin.APP -> WKSpeechSession.Origin.APP
    }

    /**
     * Inverse of mapToFcSpeechSessionScene; this is used when a session's scene is read and when a
     * type 10001 message arrives.
     */
    fun mapToWkSpeechSessionScene(scene: FcSpeechSession.Scene): WKSpeechSession.Scene = when (scene) {
        FcSpeechSession.Scene.CHAT -> WKSpeechSession.Scene.CHAT
        FcSpeechSession.Scene.RECORD -> WKSpeechSession.Scene.RECORD
        FcSpeechSession.Scene.CALL_RECORD -> WKSpeechSession.Scene.CALL_RECORD
        FcSpeechSession.Scene.TRANSLATE -> WKSpeechSession.Scene.TRANSLATE
        FcSpeechSession.Scene.TAXI -> WKSpeechSession.Scene.TAXI
        FcSpeechSession.Scene.DIAL -> WKSpeechSession.Scene.DIAL
        FcSpeechSession.Scene.ASK -> WKSpeechSession.Scene.ASK
        FcSpeechSession.Scene.CHAT_TRANSLATE_SELF -> WKSpeechSession.Scene.CHAT_TRANSLATE_SELF
        FcSpeechSession.Scene.CHAT_TRANSLATE_PEER -> WKSpeechSession.Scene.CHAT_TRANSLATE_PEER
    }

    /**
     * Used by WrappedSpeechSession.source on every read.
     */
    fun mapToWkSpeechSessionSource(source: FcSpeechSession.Source): WKSpeechSession.Source = when (source) {
        FcSpeechSession.Source.PHONE_MIC -> WKSpeechSession.Source.PHONE_MIC
        FcSpeechSession.Source.DEVICE_CMD -> WKSpeechSession.Source.DEVICE_CMD
        FcSpeechSession.Source.DEVICE_SCO -> WKSpeechSession.Source.DEVICE_SCO
    }

    // ========== FcSpeechAiMessage -> WKSpeechAiMessage ==========

    fun mapToWkSpeechAiMessage(message: FcSpeechAiMessage): WKSpeechAiMessage {
        // Transform data payload if needed
        val transformedData: Any? = when (message.type) {
            // Types with typed data payloads
            10001 -> {
                // The safe cast yields null when data is absent or is not a Scene, so a type 10001
                // message with an unexpected payload reaches WK callers with null data instead of
                // throwing.
                val scene = message.data as? FcSpeechSession.Scene
                scene?.let { mapToWkSpeechSessionScene(it) }
            }
            // Type 302 carries a translate player state, which is converted the same way; any
            // other payload also becomes null.
            302 -> {
                val state = message.data as? FcTranslatePlayerState
                state?.let { toWkTranslatePlayerState(it) }
            }
            // Known types whose data is passed on as-is
            501,
            502,
            601,
            602 -> {
                // These four types pass their data through unchanged and log nothing, so any
                // Fc-typed object inside them reaches WK callers as is.
                message.data
            }
            // Unmapped types - log a warning and pass data as-is
            else -> {
                // Every message of an unlisted type logs a warning under the SpeechAi tag, once
                // per message, yet is still delivered with its data untouched.
                Timber.tag("SpeechAi").w("Unmapped FcSpeechAiMessage type: %d", message.type)
                message.data
            }
        }
        // The type number is copied unchanged; only data may differ from the incoming message.
        return WKSpeechAiMessage(
            type = message.type,
            data = transformedData
        )
    }

    // ========== FcSpeechAiSDK -> WKSpeechAiSDK ==========

    fun mapToWkSpeechAiSDK(sdk: FcSpeechAiSDK): WKSpeechAiSDK = when (sdk) {
        // Each of the three providers maps to the WK constant of the same name.
        FcSpeechAiSDK.STAR_BURST -> WKSpeechAiSDK.STAR_BURST
        FcSpeechAiSDK.MLT_CLOUD -> WKSpeechAiSDK.MLT_CLOUD
        FcSpeechAiSDK.EYE_EAR -> WKSpeechAiSDK.EYE_EAR
    }

    // ========== FcSpeechSession -> WKSpeechSession ==========

    fun mapToWkSpeechSession(session: FcSpeechSession): WKSpeechSession =
        WrappedSpeechSession(session)

    // ========== FcTranslateLang -> WKTranslateLang ==========

    fun mapToWkTranslateLang(lang: FcTranslateLang): WKTranslateLang = WKTranslateLang(
        source = lang.source,
        target = lang.target
    )

    // ========== FcTranslatePlayerState -> WKTranslatePlayerState ==========

    fun toWkTranslatePlayerState(state: FcTranslatePlayerState): WKTranslatePlayerState = when (state) {
        // Reached from the type 302 branch of mapToWkSpeechAiMessage; all four states map by name.
        FcTranslatePlayerState.STOP -> WKTranslatePlayerState.STOP
        FcTranslatePlayerState.START -> WKTranslatePlayerState.START
        FcTranslatePlayerState.PAUSE -> WKTranslatePlayerState.PAUSE
        FcTranslatePlayerState.RESUME -> WKTranslatePlayerState.RESUME
    }

}
