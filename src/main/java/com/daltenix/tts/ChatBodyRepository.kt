/*
 * requestChatBody returns at once, and a coroutine on the IO scope posts the request and reads the
 * reply until the stream ends.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.ChatBodyRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Response

/** The domestic chat: a streamed reply whose data lines each go to the callback. */
class ChatBodyRepository private constructor() {

    companion object {
        private val singleton by lazy { ChatBodyRepository() }

        fun getInstance(): ChatBodyRepository = singleton
    }

    private val scope = createScope(Dispatchers.IO)

    fun requestChatBody(request: ChatBodyRequest, callback: (String) -> Unit) {
        scope.launch {
            val key = AppContainer.getInstance().getCachedKeyResult()
            val response = ApiClient.post("/service/botwatch/api/chatV2", ChatPostConfigurer(key, request))
                .executeAs(Response::class.java) ?: return@launch
            response.use {
                // A non-success status throws before any line is read, so the callback sees
                // nothing.
                if (!it.isSuccessful) throw java.io.IOException("HTTP " + it.code)
                it.body?.charStream()?.buffered()?.forEachLine { line ->
                    val data = line.removePrefix("data:").trim()
                    // Blank separator lines and the [DONE] marker are skipped.
                    if (data.isNotEmpty() && data != "[DONE]") callback(data)
                }
            }
        }
    }
}
