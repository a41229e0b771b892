package com.pritezo.wearkit.apis.model.speech

import com.pritezo.wearkit.apis.exception.WKException
import io.reactivex.rxjava3.core.Observable

/**
 * One exchange of speech between the phone and the device: what it is for ([scene]), where the
 * audio comes from ([source]) and who started it ([origin]).
 */
interface WKSpeechSession {

    val scene: Scene

    /** Whether the session still runs. */
    val isActive: Boolean
    val source: Source
    val origin: Origin

    /** The audio's format, null until known. */
    val format: Format?

    /** The audio as it comes. */
    fun audio(): Observable<ByteArray>

    fun release(reason: Reason)

    enum class Scene(val value: Int) {
        CHAT(0),
        RECORD(1),
        CALL_RECORD(2),
        TRANSLATE(3),
        TAXI(4),
        DIAL(5),
        ASK(6),
        CHAT_TRANSLATE_SELF(7),
        CHAT_TRANSLATE_PEER(8),
    }

    enum class Source {
        PHONE_MIC,
        DEVICE_CMD,
        DEVICE_SCO,
    }

    enum class Origin {
        DEVICE,
        APP,
    }

    sealed class Format {
        object PCM : Format()

        /** Opus packets of [frameSize] ms each. */
        data class OPUS(val frameSize: Int) : Format()
    }

    enum class Reason(val value: Int) {
        NONE(0),
        ERROR_STORAGE(1),
        ERROR_PERMISSION(2),
        UNKNOWN(255),
    }

    /** The session ended with [errorCode]. */
    class Exception(val errorCode: Int, message: String? = null) : WKException(message)
}
