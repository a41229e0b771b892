/*
 * Normalizes a target language code, requests the style list with it and a version number, and
 * passes the response text to a callback; any failure other than cancellation becomes an empty
 * result.
 */
package com.daltenix.tts

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

// 海外服务需要到aigcStyles接口获取风格列表
internal class AigcStyleFetcher {

    internal suspend fun fetch(callback: (String) -> Unit, to: String?, v: Int) {
        try {
            var targetLanguage: String? = to
            if (to != null) {
                // Any code containing zh-hk or zh-tw, case ignored, maps to cht; otherwise only
                // the part before the first hyphen is kept, so en-US becomes en.
                targetLanguage =
                    if (to.lowercase(Locale.ROOT)
                            .contains("zh-HK".lowercase(Locale.ROOT)) ||
                        to.lowercase(Locale.ROOT)
                            .contains("zh-TW".lowercase(Locale.ROOT))
                    ) {
                        "cht"
                    } else if (to.contains("-")) {
                        to.split("-").first()
                    } else {
                        to
                    }
            }
            val result =
                HttpClient.get(ServerSettings.url("https://api.example/llm/aigcStyles")) {
                    addQueryNumber("v", v)
                    addQueryParam("to", targetLanguage)
                }.executeAs(String::class.java)
            // A successful result is delivered on the IO dispatcher.
            withContext(Dispatchers.IO) {
                callback.invoke(result ?: "")
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the caller's coroutine still stops.
            if (e is CancellationException) throw e
            e.printStackTrace()
            // On failure the callback gets an empty string.
            callback.invoke("")
        }
    }
}
