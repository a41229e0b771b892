/*
 * Retrofit endpoints for the main backend: device lookup, translation, image recognition and
 * upload, chat, meeting summaries, memory records and streamed AI replies. Calls that return a
 * parsed type throw HttpException on a non-2xx status. Calls that return Response hand the status
 * back for the caller to check. Calls that return a bare ResponseBody leave reading and closing
 * the body to the caller. Default @Tag strings travel with the requests for interceptors to read.
 */
package com.daltenix.eyeEar.net

import com.daltenix.eyeEar.data.AccountTokenResult
import com.daltenix.eyeEar.data.AiTextBody
import com.daltenix.eyeEar.data.AiVoiceBody
import com.daltenix.eyeEar.data.AnalysisModel
import com.daltenix.eyeEar.data.AzureConfigResult
import com.daltenix.eyeEar.data.ChatBodyRequest
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.data.InviteLinkBody
import com.daltenix.eyeEar.data.InviteLinkResult
import com.daltenix.eyeEar.data.MeetingSummary
import com.daltenix.eyeEar.data.MeetingSummaryBody
import com.daltenix.eyeEar.data.MeetingSummaryResult
import com.daltenix.eyeEar.data.MemoryAddBody
import com.daltenix.eyeEar.data.MemoryDeleteBody
import com.daltenix.eyeEar.data.MemoryEditBody
import com.daltenix.eyeEar.data.MemoryFetchBody
import com.daltenix.eyeEar.data.PhotoTranslateResult
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.data.TranTaskBody
import com.daltenix.eyeEar.data.TranslateBody
import com.daltenix.eyeEar.data.WSRefreshTokenResult
import com.daltenix.eyeEar.data.WrapResult
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Tag
import retrofit2.http.Url

interface MainApi {
    // 1) 查询设备
    @POST("service/botwatch/api/queryDevcie")
    suspend fun queryDevice(@Tag tag: String = "Hoinnet", @Body body: InitBody): WrapResult

    // 2) 翻译
    @POST("https://api.service.example/dmp/llm/translate-1")
    suspend fun queryTranslation(@Tag tag: String = "AK_SN", @Body body: TranslateBody): Response<Any>

    // 3) 识别图片
    @POST
    suspend fun recognizeImage(@Tag tag: String, @Url url: String, @Body body: RecognitionImageBody): Response<Any>

    // 4) LLM 对话
    @POST
    suspend fun chat(
        @Url url: String,
        @QueryMap params: Map<String, String>,
        @Body body: ChatBodyRequest
    ): Response<ResponseBody>

    // 5) 刷新WebSocket令牌
    @GET("/service/botwatch/api/refreshWsToken")
    suspend fun refreshWsToken(
        @Tag tag: String = "AK_SN",
        @QueryMap params: Map<String, Long>
    ): WSRefreshTokenResult

    /**
     * There is no fixed path: the caller supplies the full URL, and the POST carries an empty
     * body.
     */
    @POST
    suspend fun getAccountToken(@Url url: String): Response<AccountTokenResult>

    // 图片上传到oss
    @Multipart
    @POST
    suspend fun uploadToOss(
        @Url url: String,
        @Part("key") key: RequestBody,
        @Part("policy") policy: RequestBody,
        @Part("OSSAccessKeyId") accessKeyId: RequestBody,
        @Part("signature") signature: RequestBody,
        @Part("success_action_status") successActionStatus: RequestBody,
        @Part file: MultipartBody.Part
    ): Response<ResponseBody>


    @Multipart
    @POST("/thrid/youdao/photo-translate")
    suspend fun photoTranslate(
        @Tag tag: String = "Hoinnet",
        @Part("ak") ak: RequestBody,
        @Part("sn") sn: RequestBody,
        @Part("imageBase64") imageBase64: RequestBody,
        @Part("from") from: RequestBody,
        @Part("to") to: RequestBody,
        @Part("render") render: RequestBody,
        @Part("translateOption") translateOption: RequestBody
    ): PhotoTranslateResult

    @POST("/data/upload/hm")
    suspend fun uploadAnalysis(@Body body: List<AnalysisModel>): Response<ResponseBody>

    /**
     * AI生成会议纪要
     */
    @POST("/thrid/summarize/generate")
    suspend fun generateSummary(
        @QueryMap params: Map<String, String>,
        @Body body: MeetingSummaryBody,
    ): MeetingSummaryResult

    /**
     * taskId is URL-encoded into the path, and the map adds query parameters. Because the return
     * type is not Response, a non-2xx status throws HttpException.
     */
    @GET("/thrid/summarize/taskInfo/{taskId}")
    suspend fun getSummaryTaskInfo(
        @Path("taskId") taskId: String,
        @QueryMap map: Map<String,String>
    ): MeetingSummary

    @GET("/thrid/summarize/template")
    suspend fun getSummaryTemplate(  @QueryMap map: Map<String,String>): Response<Any>
    /**
     * 识别图片，返回原始响应体
     */
    @POST
    suspend fun recognizeImageBody(@Tag tag: String, @Url url: String, @Body body: RecognitionImageBody): ResponseBody

    @POST
    suspend fun chatStream(
        @Url url: String,
        @QueryMap params: Map<String, String>,
        @Body body: ChatBodyRequest
    ): ResponseBody

    // 透传接口
    @POST("/service/botwatch/api/thirdReq")
    suspend fun thirdReq(
        @Tag tag: String = "AK_SN",
        @Body body: Map<String, String>
    ): Response<Any>

    // 创建翻译任务
    @POST("/thrid/app/createTranTask")
    suspend fun createTranTask(
        @Body body: TranTaskBody,
        @Tag tag: String = "Hoinnet"
    ): Response<okhttp3.ResponseBody>

    // 获取任务信息
    @POST("/thrid/app/getTaskInfo")
    suspend fun queryTranTaskInfo(
        @Body body: TranTaskBody,
        @Tag tag: String = "Hoinnet"
    ): String

    /**
     * Fetches an absolute URL and decodes its body as a String, which depends on a converter
     * registered for String.
     */
    @GET
    suspend fun fetchUrl(@Url url: String): String

    @POST("/thrid/trtc/createInviteLink")
    suspend fun createInviteLink(
        @Body body: InviteLinkBody,
        @Tag tag:String = "Hoinnet",
    ): InviteLinkResult


    /**
     * 记忆体 CRUD
     */
    @POST("/service/memory/device_ltm/add")
    suspend fun addMemory(@Body body: MemoryAddBody): Response<Any>

    /**
     * Like addMemory, each memory call takes its own body type and returns Response<Any>, so a
     * failed status is returned rather than thrown.
     */
    @POST("/service/memory/device_ltm/delete")
    suspend fun deleteMemory(@Body body: MemoryDeleteBody): Response<Any>

    @POST("/service/memory/device_ltm/update")
    suspend fun updateMemory(@Body body: MemoryEditBody): Response<Any>

    @POST("/service/memory/device_ltm/list")
    suspend fun listMemory(@Body body: MemoryFetchBody): Response<Any>

    /**
     * The absolute URL replaces the base URL for this call, and all parameters travel in the query
     * map.
     */
    @GET("https://api.service.example/dmp/llm/getAzureConfig")
    suspend fun getAzureConfig(@QueryMap body: Map<String, String>): AzureConfigResult

    /**
     * The streamtrans calls: each answers with a stream of "data:" lines.
     */
    @Streaming
    @POST("/thrid/streamtrans/reasoning")
    suspend fun generateReasoningStreamtrans(@Body body: RecognitionImageBody, @Tag tag: String = "AK_SN"): ResponseBody

    @Streaming
    @POST("/thrid/streamtrans/simultaneous")
    suspend fun generateSimultaneousInterpretationStreamtrans(@Body body: SimultaneousInterpretationStreamtrans, @Tag tag: String = "AK_SN"): ResponseBody

    @Streaming
    @POST("/thrid/streamtrans/aiText")
    suspend fun aiTextStreamtrans(@Body body: AiTextBody, @Tag tag: String = "AK_SN"): ResponseBody

    /**
     * Like the other streamtrans calls, the tag defaults to AK_SN and can be overridden per call.
     */
    @Streaming
    @POST("/thrid/streamtrans/aiVoice")
    suspend fun aiVoiceStreamtrans(@Body body: AiVoiceBody, @Tag tag: String = "AK_SN"): ResponseBody

}
