/*
 * Passes a text translation body to the shared speech-translation helper and forwards its result
 * JSON to block.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.TranslateBody
import com.daltenix.eyeEar.helpers.SpeechTranslationHelper

suspend fun translateOverseasCall(
    body: TranslateBody,
    block: (String) -> Unit
) {
    SpeechTranslationHelper.get().translateText(
        body
    ) { resultJson ->
        block(resultJson)
    }
}
