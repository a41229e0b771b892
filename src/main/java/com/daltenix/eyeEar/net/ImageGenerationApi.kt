/*
 * Retrofit suspend calls for text-to-image, image-to-image and image-to-video generation.
 * fetchDeviceToken is the only call without an Authorization header; the others take that header
 * value from the caller. Each call returns a Response wrapping ImageGenerationResponse, so a
 * non-2xx status comes back as a value rather than an exception, and the caller checks
 * isSuccessful before reading the body.
 */
package com.daltenix.eyeEar.net

import com.daltenix.eyeEar.data.GeneratedImageData
import com.daltenix.eyeEar.data.ImageDeviceTokenBody
import com.daltenix.eyeEar.data.ImageDeviceTokenData
import com.daltenix.eyeEar.data.ImageGenerationResponse
import com.daltenix.eyeEar.data.ImageToImageBody
import com.daltenix.eyeEar.data.ImageToVideoBody
import com.daltenix.eyeEar.data.ImageToVideoStatusData
import com.daltenix.eyeEar.data.ImageToVideoTaskData
import com.daltenix.eyeEar.data.TextToImageBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface ImageGenerationApi {
    /**
     * The paths have no leading slash, so they are appended to the base URL's own path. channel is
     * URL-encoded into the path.
     */
    @POST("textToImage/token/{channel}")
    suspend fun fetchDeviceToken(
        @Path("channel") channel: String,
        @Body body: ImageDeviceTokenBody
    ): Response<ImageGenerationResponse<ImageDeviceTokenData>>

    @POST("textToImage/v1/models/tti")
    suspend fun textToImage(
        @Header("Authorization") authorization: String,
        @Body body: TextToImageBody
    ): Response<ImageGenerationResponse<GeneratedImageData>>

    /**
     * This call returns task data, and queryVideoTask looks up the task's status by the taskId
     * that goes into its path.
     */
    @POST("textToImage/v1/video/generations")
    suspend fun imageToVideo(
        @Header("Authorization") authorization: String,
        @Body body: ImageToVideoBody
    ): Response<ImageGenerationResponse<ImageToVideoTaskData>>
    @GET("textToImage/v1/video/query/{taskId}")
    suspend fun queryVideoTask(
        @Header("Authorization") authorization: String,
        @Path("taskId") taskId: String
    ): Response<ImageGenerationResponse<ImageToVideoStatusData>>

    @POST("textToImage/v1/models/iti")
    suspend fun imageToImage(
        @Header("Authorization") authorization: String,
        @Body body: ImageToImageBody
    ): Response<ImageGenerationResponse<GeneratedImageData>>
}
