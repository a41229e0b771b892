/*
 * Suspends to fetch an image-to-video task's status by id from the shared ImageGenerationClient.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.ImageToVideoStatusData
import com.daltenix.eyeEar.helpers.ImageGenerationClient

suspend fun queryImageToVideo(taskId: String): ImageToVideoStatusData {
    return ImageGenerationClient.get().queryImageToVideo(taskId)
}
