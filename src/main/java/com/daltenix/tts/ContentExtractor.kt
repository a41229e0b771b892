package com.daltenix.tts

import android.util.Base64

/** The relay and device calls return their payload base64 encoded in the data field. */
object ContentExtractor {
    /** The decoded text, or "" when data is empty or not base64. */
    fun extract(data: String?): String {
        if (data.isNullOrEmpty()) return ""
        return try {
            String(Base64.decode(data, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            ""
        }
    }
}
