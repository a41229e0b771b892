/*
 * Asks Audio2TextClient for speech audio of the body's text when the current config reports TTS
 * support. Otherwise it reports an error JSON through the same callback.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.Text2AudioSilkyBody
import com.google.gson.JsonObject

suspend fun text2AudioOverseasAction(callback: (String) -> Unit, body: Text2AudioSilkyBody) {
    // A null supportFun counts as unsupported.
    if (CtcManager.getInstance().getConfig().supportFun?.isSupportTts() == true) {
        // A missing config or language is sent as an empty language string.
        val language = body.config?.language ?: ""
        Audio2TextClient.getInstance().text2Audio(language, body.text, callback)
    }else{
        val resultObj = JsonObject().apply {
            addProperty("error", "unSupport tts overseas")
        }
        callback(resultObj.toString())
    }

}
