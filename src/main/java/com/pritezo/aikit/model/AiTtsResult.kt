package com.pritezo.aikit.model

import android.util.Base64

/**
 * One chunk of synthesized speech. With no data (null or empty) it carries no audio, which the
 * kits use as the end marker of a TTS stream.
 */
class AiTtsResult(data: ByteArray? = null) {

    val bytes: ByteArray = data ?: ByteArray(0)

    /** The chunk as base64 without line breaks, for callers that hand it on as text. */
    val base64: String by lazy { Base64.encodeToString(bytes, Base64.NO_WRAP) }

    /** A chunk that a service returned base64 encoded. */
    constructor(data: String) : this(Base64.decode(data, Base64.DEFAULT))
}
