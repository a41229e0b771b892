/*
 * Recognizes an image through SpeechTranslationHelper's streaming call, sending it by URL in both
 * branches: remote images pass straight through and local paths are uploaded first.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.helpers.HoinetHelper
import com.daltenix.eyeEar.helpers.SpeechTranslationHelper
import com.daltenix.eyeEar.utils.shortToLong

suspend fun recognitionImage(
    languageCode: String,
    body: RecognitionImageBody,
    onSuccess: (String) -> Unit
) {
    // Any value starting with http, https included, counts as remote; the image field is cleared
    // so only imageUrl carries it.
    if (body.image.startsWith("http")) {
        SpeechTranslationHelper.get().recognizeImageStream(
            body = body.copy(image = "", imageUrl = body.image),
            targetLanguage = shortToLong(languageCode),
            onSuccess = onSuccess
        )
    } else {

        val result = HoinetHelper.get().uploadImageByPath(body.image)

        // If the upload returns null, recognition still runs with an empty imageUrl.
        SpeechTranslationHelper.get().recognizeImageStream(
            body = body.copy(image = "", imageUrl = result ?: ""),
            targetLanguage = shortToLong(languageCode),
            onSuccess = onSuccess
        )

    }
}
