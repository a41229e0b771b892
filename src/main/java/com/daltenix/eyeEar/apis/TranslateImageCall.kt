/*
 * Translates an image into the language given by languageCode, with a prompt made of a fixed
 * prefix plus that code. Images that are not already remote are uploaded first, and the
 * recognition result JSON is passed to onSuccess.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.helpers.HoinetHelper
import com.daltenix.eyeEar.helpers.SpeechTranslationHelper
import com.daltenix.eyeEar.utils.LogUtils

suspend fun translateImageCall(
    body: RecognitionImageBody,
    languageCode: String,
    onSuccess: (String) -> Unit
) {
    // An image value that starts with "http" is treated as already remote and sent unchanged; any
    // other value is treated as a local path.
    if (body.image.startsWith("http")) {
        SpeechTranslationHelper.get().recognizeImage(
            body.copy(prompt = "翻译图片为" + languageCode)
        ) { resultJson ->
            onSuccess(resultJson)
        }
    } else {
        HoinetHelper.get().uploadImageByPath(body.image).let { imageUrl ->
            LogUtils.log("imageUrl = $imageUrl")
            SpeechTranslationHelper.get().recognizeImage(
                body.copy(prompt = "翻译图片为" + languageCode, image = imageUrl ?: "")
            ) { resultJson ->
                onSuccess(resultJson)
            }
        }
    }
}
