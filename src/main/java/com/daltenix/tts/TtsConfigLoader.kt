/*
 * Copies the configured TTS language entries into a new list, serializes it with Gson and delivers
 * the JSON to the callback on the Main dispatcher. Any exception delivers an empty string instead,
 * on the caller's dispatcher.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.LanguageResult
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TtsConfigLoader(private val callback: ((String) -> Unit)) {

    private class TtsConfigJsonCallback(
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
            val srcList = AppContainer.getInstance().getConfig().getTtsConfig()
            val list = ArrayList<LanguageResult>()
            srcList.forEach {
                // Each entry is copied with copy(), so the serialized list holds new instances
                // rather than the config's own objects.
                list.add(it.copy())
            }
            withContext(Dispatchers.Main) {
                TtsConfigJsonCallback(callback, list).run()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback.invoke("")
        }
    }
}
