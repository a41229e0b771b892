package com.daltenix.ctc.base

import java.util.UUID

/**
 * A text to picture request. Callers name the parameters either param (by position) or data.
 */
data class ChatPictureRequestBody(
    val param: ChatOverseasPictureParams? = null,
    val data: ChatOverseasPictureParams? = param,
    val tid: String = UUID.randomUUID().toString().replace("-", ""),
    val requestId: String = tid,
) {
    /** Both name sets: prompts/imageSize/imageSizeHeight/n/optStyle/language and prompt/imageCount/width/height/modelId/expectLanguage. */
    data class ChatOverseasPictureParams(
        val prompts: String? = null,
        val imageSize: Int? = null,
        val imageSizeHeight: Int? = null,
        val n: Int? = null,
        val optStyle: String? = null,
        val language: String? = null,
        val prompt: String? = prompts,
        val imageCount: Int? = n,
        val width: Int? = imageSize,
        val height: Int? = imageSizeHeight,
        val modelId: String? = null,
        val expectLanguage: String? = language,
    )
}
