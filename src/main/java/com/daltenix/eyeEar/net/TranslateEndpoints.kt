/*
 * Builds the Microsoft Translator v3 translate URL with the target language inserted unencoded,
 * then passes it through ServerSettings.url.
 */
package com.daltenix.eyeEar.net

import com.daltenix.tts.ServerSettings

object TranslateEndpoints {
    fun translateUrl(to: String): String {
        val base = "https://api.cognitive.microsofttranslator.com"
        return ServerSettings.url("$base/translate?api-version=3.0&to=$to")
    }
}
