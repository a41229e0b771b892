/*
 * Wraps the account and task HTTP services in one shared instance that logs in or registers,
 * refreshes upload credentials (STS), uploads files to object storage, submits transcription
 * tasks, polls their results, creates invite links and translates photos. Credentials live in
 * AppConfig.settings' keyResult; each login, register or STS refresh copies that object and saves
 * it back, so later calls read the new values. Transcription runs in order: submitTask uploads the
 * file, creates the task and queues its id, then the loop started at construction polls each id
 * and pushes finished results to every registered IPollingEvent.
 */
package com.daltenix.eyeEar.helpers

import cn.hutool.core.io.FileUtil
import cn.hutool.crypto.digest.MD5
import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.InviteLinkBody
import com.daltenix.eyeEar.data.InviteLinkResult
import com.daltenix.eyeEar.data.LoginBody
import com.daltenix.eyeEar.data.MeetBody
import com.daltenix.eyeEar.data.PhotoTranslateResult
import com.daltenix.eyeEar.data.RecognitionImageBodyV2
import com.daltenix.eyeEar.data.RegisterBody
import com.daltenix.eyeEar.data.RegisterResult
import com.daltenix.eyeEar.data.SuccessBody
import com.daltenix.eyeEar.data.TaskBody
import com.daltenix.eyeEar.data.TaskInfoBody
import com.daltenix.eyeEar.data.TaskResult
import com.daltenix.eyeEar.data.TranTaskBody
import com.daltenix.eyeEar.interfaces.IPollingEvent
import com.daltenix.eyeEar.net.AccountApi
import com.daltenix.eyeEar.net.MainApi
import com.daltenix.eyeEar.utils.MediaTypes
import com.daltenix.eyeEar.utils.log
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.TimeUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import com.google.gson.JsonElement
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.LazyThreadSafetyMode
import kotlin.Pair

/**
 * The private constructor means callers can only reach the one instance that Holder creates,
 * through get().
 */
class HoinetHelper private constructor(){

    companion object {
        /**
         * The instance is built on first use of get(), and building it also starts the polling
         * loop in init.
         */
        private val instance by lazy { Holder.get }

        fun get(): HoinetHelper = instance
    }

    private object Holder {
        val get = HoinetHelper()
    }

    /**
     * Every coroutine here runs on the IO dispatcher, so the polling loop's network calls and
     * delays never block the caller's thread.
     */
    private val scope by lazy(LazyThreadSafetyMode.NONE) { CoroutineScope(Dispatchers.IO) }
    /**
     * Ids of submitted tasks still waiting for results. Polling reads this list while other
     * threads add ids, so it uses a copy-on-write list.
     */
    private val taskIds: MutableList<String> = CopyOnWriteArrayList()
    /**
     * Listeners that receive finished task results. Duplicates are rejected by addPollingEvent.
     */
    private val pollingEvents: MutableList<IPollingEvent> = CopyOnWriteArrayList()

    private val userApi by lazy(LazyThreadSafetyMode.NONE) {
        NetHelper.get().createService(AccountApi::class)
    }

    private val taskApi by lazy(LazyThreadSafetyMode.NONE) {
        NetHelper.get().createService(MainApi::class)
    }

    /**
     * Starts the endless polling loop as soon as the singleton is created. It runs on the IO
     * scope, and nothing shown here cancels it.
     */
    init {
        scope.launch {
            while (true) {

                // When no task is queued, the loop checks again every 3 seconds instead of making
                // network calls.
                if (taskIds.isEmpty()) {
                    // 每 3s 轮询一次
                    delay(1000 * 3)
                    continue
                }

                // A copy-on-write iterator walks a snapshot of the list, so taskIds.remove inside
                // this loop does not disturb the iteration.
                val iterator = taskIds.iterator()

                while (iterator.hasNext()) {
                    val taskId = iterator.next()
                    try {
                        val body = TaskInfoBody(taskId = taskId)
                        // The raw response string is parsed into a TaskResult; a null response
                        // leaves taskResult null, which counts as not completed.
                        val str = queryTranTask(body = body)
                        val taskResult = str?.let { parseTaskResult(it) }

                        // Only completed tasks are handled. Unfinished ones stay in taskIds and
                        // are queried again in the next round.
                        if (taskResult?.isCompleted() == true){

                            // 查询完成之后，获取到结果
                            val transcriptionUrl = taskResult.transcriptionUrl
                            val summarizationUrl = taskResult.summarizationUrl

                            // Both result documents are downloaded before the id is removed, so a
                            // failed download throws into the catch below and the task is retried
                            // next round.
                            val resultJson = taskApi.fetchUrl(transcriptionUrl)
                            val summarizationJson = taskApi.fetchUrl(summarizationUrl)
                            // The id is removed before listeners are called, so each completed
                            // task is delivered at most once; with no listener registered, its
                            // result is only logged.
                            taskIds.remove(taskId)
                            if (pollingEvents.isNotEmpty()) {
                                // 回调结果
                                "event size = ${pollingEvents.size}".log()
                                // Each listener gets the same JSON string, built from a Pair:
                                // first is the transcription document and second is the
                                // summarization document, both parsed as generic JSON elements.
                                pollingEvents.forEach { event ->
                                    val results = GsonUtils.toJson(
                                        Pair(
                                            GsonUtils.fromJson(resultJson, JsonElement::class.java),
                                            GsonUtils.fromJson(summarizationJson, JsonElement::class.java)
                                        )
                                    )
                                    // A listener that throws here skips any later listeners for
                                    // this task, because the id is already removed and the
                                    // exception goes to the catch.
                                    event.onEvent(results)
                                }

                            } else {
                                "event is empty".log()
                            }

                        }else {
                            "waiting for the next round of polling".log()
                        }
                    } catch (e: Exception) {
                        "polling task $taskId error: ${e.message}".log()
                    }
                }

                "next round of polling when wait 30s start".log()
                // 每隔30s轮询下任务状态接口
                delay(1000 * 30)
            }
        }
    }

    /**
     * The stored keyResult is replaced only when the server returns data. A null response or
     * missing data leaves the old STS model in place.
     */
    suspend fun refreshSts() {
        // 获取STS地址
        val pair = userApi.queryStsUpload()
        val appConfig = AppConfig.settings.get()
        val oldKeyResult = appConfig.keyResult
        // 更新STS Token
        pair?.data?.let {
            appConfig.saveKeyResult(
                oldKeyResult.copy(
                    stsUploadModel = it
                )
            )
        }
    }

    /**
     * Works like refreshSts, but writes only the overseas STS model and keeps every other field of
     * keyResult.
     */
    suspend fun refreshOverseasSts(){
        // 获取海外STS地址
        val pair = userApi.queryStsUploadOverseas()
        val appConfig = AppConfig.settings.get()
        val oldKeyResult = appConfig.keyResult

        pair?.data?.let {
            appConfig.saveKeyResult(
                oldKeyResult.copy(
                    stsUploadModelOverseas = it
                )
            )
        }
    }

    /**
     * 注册用户，注册成功后刷新 STS
     */
    suspend fun registerByPhone(phone: String){
        // STS is refreshed only after a successful registration, so a failed registration leaves
        // the stored upload credentials untouched.
        if (registerUser(
                body = RegisterBody(
                    phone = phone
                )
            )
        ) {
            refreshSts()
        }
    }

    /**
     * Does nothing if both stored keys are non-empty. Otherwise it tries login and then
     * registration with the same name and password, and throws IllegalStateException if both fail.
     */
    suspend fun authorizeUser(name: String, password: String) {
        val keyResult = AppConfig.settings.get()?.keyResult
        val userAccessKey = keyResult?.userAccessKey ?: ""
        val userRefreshKey = keyResult?.userRefreshKey ?: ""

        if (userAccessKey.orEmpty().isNotEmpty() && userRefreshKey.orEmpty().isNotEmpty()) {
            return
        }

        // An empty name falls back to a fixed default, used as both login name and display name.
        val mName = name.ifEmpty { "AAAAAA5" }

        val loginBody = LoginBody(
            name = mName, displayName = mName, password = password
        )
        // On success, loginUser has already saved the new access and refresh keys.
        val login = loginUser(loginBody)
        if (login) return

        // 如果登录失败，尝试注册
        val registerBody = RegisterBody(
            phone = mName, displayName = mName, password = password
        )
        val register = registerUser(registerBody)
        if (!register) {
            throw IllegalStateException("用户授权失败")
        }
    }

    /**
     * 上传文件到 OSS
     */
    suspend fun uploadMeetFile(file: File? = null, mimeText: String = "audio/wav"): SuccessBody {

        // Each invalid-file case returns a SuccessBody with only a message, so its code is not the
        // 200 that callers check for.
        if (file == null) {
            return SuccessBody(message = "file is null")
        }
        if (!file.exists()) {
            return SuccessBody(message = "file not exist")
        }
        if (file.isDirectory) {
            return SuccessBody(message = "file is directory")
        }

        // 判断是否过期
        val currentSts = AppConfig.settings.get().keyResult.stsUploadModel
        // The credentials are refreshed when their expire time, in epoch seconds, is more than 30
        // s in the past. With expire 1000 and now 1040: 1000 < 1010, so it refreshes. With expire
        // 1020: 1020 < 1010 is false, so it keeps them. A missing expire counts as 0 and always
        // refreshes.
        if ((currentSts?.expire?.toInt() ?: 0) < TimeUtils.getNowMills() / 1000 - 30) {
            // 刷新STS
            refreshSts()
        }

        // 获取当前STS Token
        val stsUpload =
            AppConfig.settings.get()?.keyResult?.stsUploadModel ?: return SuccessBody(
                message = "Sts Config is null"
            )

        "queryMeet: path = ${file.absolutePath}".log()

        // 单个文件上传
        val fileName = FileUtil.getName(file)

        // The object key is the STS directory followed by the bare file name, so uploading a file
        // with the same name twice targets the same key.
        val meetBody = MeetBody(
            key = stsUpload.dir.orEmpty() + fileName,
            fileName = fileName,
            policy = stsUpload.policy.orEmpty(),
            signature = stsUpload.signature.orEmpty(),
            OSSAccessKeyId = stsUpload.ossAccessKeyId.orEmpty(),
            file = file
        )

        // host url
        val host = stsUpload.host.orEmpty()

        // The policy upload form needs each field as its own text/plain multipart part, next to
        // the file part.
        val requestBodyKey =
            meetBody.key.orEmpty().toRequestBody(MediaTypes.plainText())
        val policy = meetBody.policy.orEmpty().toRequestBody(MediaTypes.plainText())
        val accessKeyId = meetBody.OSSAccessKeyId.orEmpty().toRequestBody(MediaTypes.plainText())
        val signature = meetBody.signature.orEmpty().toRequestBody(MediaTypes.plainText())
        val successActionStatus =
            meetBody.success_action_status.orEmpty().toRequestBody(MediaTypes.plainText())

        // 上传文件
        val requestFile = file.asRequestBody(mimeText.toMediaTypeOrNull())
        // The key doubles as the file part's file name.
        val requestFileBody =
            MultipartBody.Part.createFormData("file", meetBody.key, requestFile)

        val response = taskApi.uploadToOss(
            url = host,
            key = requestBodyKey,
            policy = policy,
            accessKeyId = accessKeyId,
            signature = signature,
            successActionStatus = successActionStatus,
            file = requestFileBody

        )

        // Any 2xx response counts as success. data then holds the public URL, built as host + "/"
        // + key.
        return if (response.isSuccessful) {
            SuccessBody(code = response.code(), data = "${stsUpload.host}/${meetBody.key}")
        } else {
            SuccessBody(message = response.message())
        }

    }

    /**
     * 登录
     * 登录成功后更新密钥
     */
    suspend fun loginUser(body: LoginBody): Boolean {
        // Success requires both code 0 and a non-null data payload.
        val pair = userApi.queryLogin(body = body)
        val isSuccess = pair?.code == 0 && pair.data != null
        if (isSuccess) {
            val appConfig = AppConfig.settings.get()
            val oldKeyResult = appConfig.keyResult
            pair?.data?.let {
                // Null keys from the server are stored as empty strings, and every other keyResult
                // field is copied over unchanged.
                appConfig.saveKeyResult(
                    oldKeyResult.copy(
                        userAccessKey = it.accessKey.orEmpty(),
                        userRefreshKey = it.refreshKey.orEmpty()
                    )
                )
            }
        }
        return isSuccess
    }

    /**
     * 注册
     * 注册成功后更新密钥
     */
    suspend fun registerUser(body: RegisterBody): Boolean {
        // Works like loginUser, but against the registration endpoint.
        val pair: RegisterResult? = userApi.queryRegister(body = body)
        val isSuccess = pair?.code == 0 && pair.data != null
        if (isSuccess) {
            val appConfig = AppConfig.settings.get()
            val oldKeyResult = appConfig.keyResult
            pair?.data?.let {
                appConfig.saveKeyResult(
                    oldKeyResult.copy(
                        userAccessKey = it.accessKey.orEmpty(),
                        userRefreshKey = it.refreshKey.orEmpty()
                    )
                )
            }
        }
        return isSuccess
    }

    /**
     * 提交会议任务
     * 需要上传文件进行处理
     */
    suspend fun sendTranTask(body: TaskBody):String? {
        // The task is created only when the upload returned code 200. Any other result, including
        // a failed file check, returns null.
        val uploadResult = uploadMeetFile(body.file)
        if (uploadResult.code != 200) {
            return null
        }

        val appConfig = AppConfig.settings.get()
        val keyResult = appConfig.keyResult

        // The task points at the uploaded file by URL and identifies the device by the stored MAC
        // address and device id.
        val tranTaskResponse = taskApi.createTranTask(
            TranTaskBody(
                lang = body.lang,
                fileUrl = uploadResult.data.orEmpty(),
                macAddr = keyResult.mac,
                xdDeviceId = keyResult.xdDeviceId
            )
        )

        // The response body is turned back into a JSON string, which submitTask parses as a
        // TaskResult.
        return GsonUtils.toJson(tranTaskResponse?.body())
    }

    /**
     * Returns the server response as a raw string. The polling loop calls this once per queued id
     * in each round.
     */
    suspend fun queryTranTask(body: TaskInfoBody): String? {
        val appConfig = AppConfig.settings.get()
        val keyResult = appConfig.keyResult
        "queryTranTask: taskID= ${body.taskId}".log()
        return taskApi.queryTranTaskInfo(
            TranTaskBody(
                macAddr = keyResult.mac,
                xdDeviceId = keyResult.xdDeviceId,
                taskId = body.taskId
            )
        )
    }

    /**
     * Runs upload, task creation and parsing in one call, and queues the new id for background
     * polling. When any step yields no id, it returns an empty string and queues nothing.
     */
    suspend fun submitTask(body: TaskBody): String? {
        val json = sendTranTask(body)
        val result = json?.let { parseTaskResult(it) }

        val taskId = taskIdOf(result)

        if (taskId.isNotEmpty()) addTaskId(taskId)

        return taskId
    }

    /**
     * Equality is checked with contains, so adding the same listener again only logs a message.
     */
    fun addPollingEvent(event: IPollingEvent) {
        if (!pollingEvents.contains(event)) {
            pollingEvents.add(event)
        } else {
            "addPollingEvent event is exists".log()
        }
    }

    /**
     * Listeners that are removed stop getting results from the next completed task on.
     */
    fun removePollingEvent(event: IPollingEvent) {
        pollingEvents.remove(event)
    }

    /**
     * Duplicate ids are ignored, so re-adding a pending task does not make it polled twice per
     * round.
     */
    fun addTaskId(taskId: String) {
        if (taskIds.contains(taskId)) return
        taskIds.add(taskId)
    }

    fun parseTaskResult(json: String): TaskResult? {
        return GsonUtils.fromJson(json, TaskResult::class.java)
    }

    /**
     * Maps a null result or missing id to "", which submitTask uses to mean no task was created.
     */
    fun taskIdOf(result: TaskResult?): String {
        return result?.taskId ?: ""
    }

    /**
     * 上传文件到 OSS(海外)
     */
    suspend fun uploadMeetFileOverseas(file: File?, mimeText: String): SuccessBody {

        // Does the same checks as uploadMeetFile, but also logs each failure.
        if (file == null) {
            "file is null".log()
            return SuccessBody(message = "file is null")
        }
        if (!file.exists()) {
            "file not exist".log()
            return SuccessBody(message = "file not exist")
        }
        if (file.isDirectory) {
            "file is directory".log()
            return SuccessBody(message = "file is directory")
        }

        val currentSts = AppConfig.settings.get().keyResult.stsUploadModelOverseas

        // The overseas credentials are refreshed before every upload, with no expiry check, so
        // each call costs one extra request.
        refreshOverseasSts()

        // 获取当前STS Token
        val stsUpload =
            AppConfig.settings.get()?.keyResult?.stsUploadModelOverseas ?: return SuccessBody(
                message = "Sts Config is null"
            )

        "queryMeet: path = ${file.absolutePath}".log()

        // 单个文件上传
        val fileName = System.currentTimeMillis().toString()+FileUtil.getName(file)

        val meetBody = MeetBody(
            key = stsUpload.dir.orEmpty() + fileName,
            fileName = fileName,
            policy = stsUpload.policy.orEmpty(),
            signature = stsUpload.signature.orEmpty(),
            OSSAccessKeyId = stsUpload.ossAccessKeyId.orEmpty(),
            file = file
        )

        // host url
        val host = stsUpload.host.orEmpty()

        val requestBodyKey =
            meetBody.key.orEmpty().toRequestBody(MediaTypes.plainText())
        val policy = meetBody.policy.orEmpty().toRequestBody(MediaTypes.plainText())
        val accessKeyId = meetBody.OSSAccessKeyId.orEmpty().toRequestBody(MediaTypes.plainText())
        val signature = meetBody.signature.orEmpty().toRequestBody(MediaTypes.plainText())
        val successActionStatus =
            meetBody.success_action_status.orEmpty().toRequestBody(MediaTypes.plainText())

        // 上传文件
        val requestFile = file.asRequestBody(mimeText.toMediaTypeOrNull())
        val requestFileBody =
            MultipartBody.Part.createFormData("file", meetBody.key, requestFile)

        val response = taskApi.uploadToOss(
            url = host,
            key = requestBodyKey,
            policy = policy,
            accessKeyId = accessKeyId,
            signature = signature,
            successActionStatus = successActionStatus,
            file = requestFileBody

        )

        "responseBody = $response".log()

        // Success is judged the same way as in uploadMeetFile, and the URL is built from the
        // overseas host and key.
        return if (response.isSuccessful) {
            SuccessBody(code = response.code(), data = "${stsUpload.host}/${meetBody.key}")
        } else {
            SuccessBody(message = response.message())
        }
    }

    /**
     * 本地图片上传（海外 OSS，文件名加时间戳）
     */
    suspend fun uploadImageByPath(path: String): String? {
        // The suffix test is case-sensitive and covers only "png": "a.png" is sent as image/png,
        // while "a.PNG" or "a.gif" is sent as image/jpeg.
        val mimeType = if (path.endsWith("png")) "image/png" else "image/jpeg"
        val file = File(path)
        val result = uploadMeetFileOverseas(file, mimeType)

        "result.code = ${result.code}".log()

        // Returns the public URL only for code 200. Missing files and failed uploads give null.
        if (result.code == 200) {
            return result.data
        }
        return null
    }

    /**
     * 创建邀约链接，返回服务端响应。
     */
    suspend fun createInviteLink(
        hostName: String,
        sourceLang: String,
        targetLang: String,
        callType: Int = 0,
        hostUserId: String? = null,
        sn: String? = null,
        ak: String? = null,
        packageName: String? = null
    ): InviteLinkResult? {
        // Any argument left null falls back to the matching stored value. The secret always comes
        // from storage.
        val settings = AppConfig.settings.get()
        val keyResult = settings.keyResult
        val finalHostUserId = hostUserId ?: keyResult.tencentVoiceUserId.orEmpty()
        val finalSn = sn ?: keyResult.devicceSN.orEmpty()
        val finalAk = ak ?: keyResult.tencentVoiceAppId.orEmpty()
        val finalSecret = keyResult.tencentVoiceSecretKey.orEmpty()

        // Returns null without a request when any signing input is empty. The log prints only the
        // secret's length.
        if (finalHostUserId.isEmpty() || finalSn.isEmpty() || finalAk.isEmpty() || finalSecret.isEmpty()) {
            "createInviteLink 参数不完整: hostUserId=$finalHostUserId sn=$finalSn ak=$finalAk secret.len=${finalSecret.length}".log(
                "HoinnetHelper",
                true
            )
            return null
        }

        val timestamp = System.currentTimeMillis()
        // sortedMapOf orders the keys alphabetically, which fixes the order of the signed string.
        // An example is "ak=A&callType=0&hostName=H&...&timestamp=T&secret=S". The secret is
        // appended last, outside the sort, and packageName is not part of the signature.
        val params = sortedMapOf(
            "ak" to finalAk,
            "callType" to callType.toString(),
            "hostName" to hostName,
            "hostUserId" to finalHostUserId,
            "sn" to finalSn,
            "sourceLang" to sourceLang,
            "targetLang" to targetLang,
            "timestamp" to timestamp.toString()
        )
        val signatureSrc =
            params.entries.joinToString("&") { (key, value) -> "$key=$value" } + "&secret=" + finalSecret
        // The MD5 hex of the joined string is lowercased before it is sent as sign.
        val signature = MD5.create().digestHex(signatureSrc).lowercase()

        val body = InviteLinkBody(
            hostUserId = finalHostUserId,
            sn = finalSn,
            ak = finalAk,
            hostName = hostName,
            sourceLang = sourceLang,
            targetLang = targetLang,
            callType = callType,
            timestamp = timestamp,
            packageName = packageName.orEmpty(),
            sign = signature
        )

        "createInviteLink request body=${GsonUtils.toJson(body)}".log("HoinnetHelper")

        // Any exception from the request is logged and turned into a null result, so callers
        // cannot tell a network failure from a missing response.
        return runCatching {
            taskApi.createInviteLink(body)
        }.onFailure {
            "createInviteLink exception: ${it.message}".log("HoinnetHelper", true)
        }.getOrNull()
    }

    /**
     * 图片翻译：传入 Base64 与识别/翻译参数，返回接口响应。
     */
    suspend fun photoTranslate(body: RecognitionImageBodyV2): PhotoTranslateResult? {
        // An empty image returns null before any credentials are read.
        if (body.imageBase64.isEmpty()) {
            "photoTranslate: imageBase64 为空".log("HoinnetHelper", true)
            return null
        }
        val settings = AppConfig.settings.get()
        val azure = settings.keyResult.azureConfig
        val ak = azure.ak.orEmpty()
        val sn = azure.sn.orEmpty()

        // Both ak and sn come from the stored Azure configuration. If either is empty, the call is
        // skipped.
        if (ak.isEmpty() || sn.isEmpty()) {
            "photoTranslate: ak 或 sn 为空，初始化未完成 ak.len=${ak.length} sn.len=${sn.length}".log(
                "HoinnetHelper",
                true
            )
            return null
        }

        "photoTranslate request base64.len=${body.imageBase64.length} from=${body.from} to=${body.to} render=${body.render} option=${body.translateOption}".log(
            "HoinnetHelper"
        )

        // Every field, including the numeric render and translateOption values as their toString()
        // text, is sent as a text/plain multipart part. Exceptions are logged and give null.
        return runCatching {
            val akBody = ak.toRequestBody(MediaTypes.plainText())
            val snBody = sn.toRequestBody(MediaTypes.plainText())
            val base64Body = body.imageBase64.toRequestBody(MediaTypes.plainText())
            val fromBody = body.from.toRequestBody(MediaTypes.plainText())
            val toBody = body.to.toRequestBody(MediaTypes.plainText())
            val renderBody = body.render.toString().toRequestBody(MediaTypes.plainText())
            val optionBody = body.translateOption.toString().toRequestBody(MediaTypes.plainText())
            taskApi.photoTranslate(
                ak = akBody,
                sn = snBody,
                imageBase64 = base64Body,
                from = fromBody,
                to = toBody,
                render = renderBody,
                translateOption = optionBody
            )
        }.onFailure {
            "photoTranslate exception: ${it.message}".log("HoinnetHelper", true)
        }.getOrNull()
    }


}
