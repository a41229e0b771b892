/*
 * Suspends while the shared ImageGenerationClient turns an image-to-image body into generated
 * image data.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.GeneratedImageData
import com.daltenix.eyeEar.data.ImageToImageBody
import com.daltenix.eyeEar.helpers.ImageGenerationClient

suspend fun imageToImageRequest(body: ImageToImageBody): GeneratedImageData {
    return ImageGenerationClient.get().imageToImage(body)
}
