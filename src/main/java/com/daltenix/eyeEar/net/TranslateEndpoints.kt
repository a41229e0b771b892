package com.daltenix.eyeEar.net

object TranslateEndpoints {
    fun translateUrl(to: String): String {
        val base = "https://api.cognitive.microsofttranslator.com"
        // The target language goes into the query as given, without URL encoding.
        return "$base/translate?api-version=3.0&to=$to"
    }
}
