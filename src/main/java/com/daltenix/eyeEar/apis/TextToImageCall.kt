/*
 * Hands a text-to-image request body to the shared ImageGenerationClient and returns its result.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.TextToImageBody
import com.daltenix.eyeEar.helpers.ImageGenerationClient

suspend fun textToImageCall(body: TextToImageBody) =
    ImageGenerationClient.get().textToImage(body)
