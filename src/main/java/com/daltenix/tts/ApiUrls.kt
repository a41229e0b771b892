package com.daltenix.tts

object ApiUrls {

    fun buildTranslateUrl(to: String): String {

        // `to` is appended without URL encoding, so callers must pass a query-safe value.
        return ServerSettings.url("https://api.cognitive.microsofttranslator.com/translate" +
                "?api-version=3.0&to=" + to)
    }

    // Picks the development host when the app runs against the dev server
    fun buildTtsUrl(path: String): String {
        return if (AppContainer.Companion.getInstance().isDevServer()) {
            ServerSettings.url("https://tts-dev.example/" + path)
        } else {
            ServerSettings.url("https://tts.example/" + path)
        }
    }
}
