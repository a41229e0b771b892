/*
 * Sends an image to recognition, uploading a local path first to obtain an address.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.helpers.HoinetHelper
import com.daltenix.eyeEar.helpers.SpeechTranslationHelper

suspend fun recognitionImageV2(body: RecognitionImageBody, onSuccess: (String) -> Unit){
    // Values beginning with http, including https, skip the upload.
    if (body.image.startsWith("http")){
        SpeechTranslationHelper.get().recognizeImage(body, onSuccess)
    }else{
        // 1. 上传本地图片, 取得图片地址
        val url = HoinetHelper.get().uploadImageByPath(body.image)
        // 2. 进行图片识别
        SpeechTranslationHelper.get().recognizeImage(body.copy(image = url ?: ""), onSuccess)
    }
}
