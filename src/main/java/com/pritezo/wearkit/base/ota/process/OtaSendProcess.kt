package com.pritezo.wearkit.base.ota.process

import android.net.Uri
import io.reactivex.rxjava3.core.Observable

interface OtaSendProcess {

    enum class Type {
        OTA,
        DIAL,
        SPORT_UI,
        GAME_UI,
        MUSIC,
        MAP,
        EPO,
        AI_DIAL_IMAGE,
        LOGO,
    }

    fun send(type: Type, srcUri: Uri, dstName: String, dstIndex: Int? = null): Observable<Int>

    companion object {
        /**
         * Fallback [dstName] used by [sanitizeDstName] when nothing usable is left of the given name.
         */
        const val UNKNOWN_DST_NAME = "unknown"

        /**
         * Removes filesystem-unsafe and control characters from [name], then trims surrounding
         * whitespace and dots. Returns [UNKNOWN_DST_NAME] if the result is empty.
         */
        fun sanitizeDstName(name: String): String {
            // For example, " ../a:b.txt " loses "/" and ":", then its outer spaces, then its outer
            // dots, giving "ab.txt".
            val sanitized = Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]").replace(name, "")
                .trim()
                .trim('.')
            // Names made only of removed characters, spaces or dots, such as "..", end up here.
            return sanitized.ifEmpty { UNKNOWN_DST_NAME }
        }
    }
}
