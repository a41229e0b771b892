/*
 * Starts an image-to-video task through ImageGenerationClient and returns the task data it
 * produces.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.ImageToVideoBody
import com.daltenix.eyeEar.data.ImageToVideoTaskData
import com.daltenix.eyeEar.helpers.ImageGenerationClient

/**
 * Returns the client's result unchanged.
 */
suspend fun createImageToVideo(body: ImageToVideoBody): ImageToVideoTaskData {
    return ImageGenerationClient.get().createImageToVideo(body)
}
