/*
 * Fetches the supported languages from the server with a type query parameter, parses the reply
 * with Gson and reports to an IResultCallback on the Main dispatcher. Success needs code 0 and
 * success true, and onSuccess then gets the raw response text, not the parsed object. Blank
 * replies and exceptions go to onFail with code 90000.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.SupportLanguagesResult
import com.daltenix.ctc.interfaces.IResultCallback
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SupportLanguagesFetcher(
    private val text: String,
    private val callback: IResultCallback
) {

    /**
     * Adds the fetcher's text as the type query parameter.
     */
    private class SupportLanguagesRequestBuilder(private val type: String) : (RequestBuilder2) -> Unit {
        override fun invoke(requestBuilder: RequestBuilder2) {
            requestBuilder.addQueryParam("type", type)
        }
    }

    private class SupportLanguagesResultCallback(
        private val result: SupportLanguagesResult,
        private val callback: IResultCallback,
        private val text: String
    ) {
        suspend fun run() {
            // Comparing success with true makes a null flag count as failure.
            if (result.code == 0 && result.success == true) {
                callback.onSuccess(text)
            } else {
                // A missing or empty server message falls back to a generic one
                callback.onFail(
                    result.code ?: 90000,
                    result.message.orEmpty().ifEmpty { "get support languages failed" }
                )
            }
        }
    }

    private class SupportLanguagesEmptyCallback(private val callback: IResultCallback) {
        suspend fun run() {
            callback.onFail(90000, "support languages response is empty")
        }
    }

    private class SupportLanguagesErrorCallback(
        private val callback: IResultCallback,
        private val e: Exception
    ) {
        suspend fun run() {
            callback.onFail(90000, e.message?.orEmpty().orEmpty())
        }
    }

    suspend fun run() {
        try {
            val reqResult = ApiClient.get(
                "/thrid/app/supportLanguages",
                SupportLanguagesRequestBuilder(text)
            ).executeAs(String::class.java)

            // Null or whitespace-only bodies skip parsing and go to the empty-response callback.
            if (!reqResult.isNullOrBlank()) {
                // A malformed body makes Gson throw, which lands in the catch below and becomes an
                // error callback.
                val result = Gson().fromJson(reqResult, SupportLanguagesResult::class.java)
                withContext(Dispatchers.Main) { SupportLanguagesResultCallback(result, callback, reqResult).run() }
            } else {
                withContext(Dispatchers.Main) { SupportLanguagesEmptyCallback(callback).run() }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) { SupportLanguagesErrorCallback(callback, e).run() }
        }
    }
}
