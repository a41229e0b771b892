/*
 * Splits the configured comma-separated language string into LanguageResult entries, turns the
 * list into JSON with Gson and passes it to the callback on the Main dispatcher.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.LanguageResult
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SupportLanguageListLoader(private val callback: ((String) -> Unit)) {

    private class ListToJsonCall(
        private val callback: ((String) -> Unit),
        private val list: ArrayList<LanguageResult>
    ) {
        suspend fun run() {
            val json = Gson().toJson(list)
            callback.invoke(json)
        }
    }

    suspend fun run() {
        try {
            val supportLangure = AppContainer.getInstance().getConfig().getSupportLangure()
            val list = ArrayList<LanguageResult>()
            // Pieces are not trimmed, so "a, b" yields "a" and " b".
            supportLangure.split(",").forEach {
                list.add(LanguageResult(it))
            }
            withContext(Dispatchers.Main) {
                ListToJsonCall(callback, list).run()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // On any exception the callback receives an empty string on the caller's dispatcher,
            // not on Main.
            callback.invoke("")
        }
    }
}
