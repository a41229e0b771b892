/*
 * Turns an audio file or a piece of text into a server-side analysis task, and hands task polling
 * to a shared poller. For audio, createFileAsrTask names the file and calls realFileRequest, which
 * chains three asynchronous requests: it fetches an upload policy through getTosSign, sends the
 * file to object storage through uploadFile, then posts a task through
 * createSpeechOrTextAnalysisTask with the stored object key as fileId. Text goes straight to
 * createSpeechOrTextAnalysisTask. Each stage starts only from the previous stage's onResponse.
 * Failures reach IFileTaskCreatedCallback.onError with a negative code that names the stage; the
 * polling methods only forward to the lazily built FileResultTaskPoller.
 */
package com.pellanex.sdk.business

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.pellanex.sdk.DebugLogger
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.IFileProcessingManager
import com.pellanex.sdk.api.IFileTaskCreatedCallback
import com.pellanex.sdk.api.ITaskProcessStatusListener
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.common.okhttp.callback.Callback
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.model.TosPolicyBean
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.core.ntp.NtpTimeSync
import com.pellanex.sdk.req.LanguageType
import com.pellanex.sdk.resp.AuthInfoRes
import com.pellanex.sdk.utils.SobLog
import java.io.File
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import org.json.JSONObject

/**
 * 处理 文本翻译 和 语音翻译相关的的业务类
 *
 */
object FileProcessingManager : IFileProcessingManager {
    private const val TAG = "FileProcessingManager"

    /**
     * Built on the first call to any of the four polling methods near the end of the object, so
     * one poller and its listener are shared by every caller of this singleton.
     */
    private val mFileResultTaskPoller by lazy { FileResultTaskPoller() }

    /**
     * 获取文件上传签名 tosPolicy
     */
    private fun getTosSign(callback: Callback<Any>) {
        // Auth info is loaded first because it supplies the common headers of the sign request, so
        // the request itself only starts inside onAuthInfoLoad.
        AuthInfoManager.getAuthInfo(
            StarBurstSdk.getInstance().sdkContext,
            object : IAuthInfoGetCallback {
                override fun onAuthInfoLoad(authInfoRes: AuthInfoRes) {
                    // Asks for an upload policy with expireMinute set to 10. The caller's callback
                    // handles both the raw response and the parsed result.
                    OkHttpUtils.get().url(NetworkConstants.getUploadFileSignUrl())
                        .addCommonHeaders(authInfoRes).addPpeHeadersIfNeeded()
                        .addParams("expireMinute", "10").build().execute(callback)
                }

                override fun onLoadFailed() {}
            })
    }

    /**
     * 获取签名，上传音频，并用上传后的文件创建语音任务
     */
    private fun realFileRequest(
        file: File,
        fileName: String,
        translate: Boolean,
        fromLanguage: String?,
        targetLanguage: String?,
        summary: Boolean,
        sampleRate: Int,
        format: String,
        codec: String,
        speakerSplit: Boolean,
        fileTaskCreatedCallback: IFileTaskCreatedCallback
    ) {
        // Stage one. Whatever parseNetworkResponse returns is the value that onResponse below
        // checks, and transport failures go to onError instead.
        getTosSign(object : Callback<Any>() {
            override fun parseNetworkResponse(response: Response?, id: Int): Any? {
                SobLog.d(TAG, "(parseNetworkResponse)onResponse: " + response?.isSuccessful)
                // Only a successful response with a body is parsed. Anything else yields null,
                // which onResponse reports as a sign failure rather than throwing.
                if (response != null && response.isSuccessful && response.body != null) {
                    val string = response.body?.string()
                    val tosPolicyBean = Gson().fromJson(string, TosPolicyBean::class.java)
                    if (tosPolicyBean != null) {
                        SobLog.d(TAG, "(parseNetworkResponse)onResponse: $tosPolicyBean")
                        return tosPolicyBean
                    }
                }
                return null
            }

            override fun onError(call: Call?, e: Exception?, id: Int) {
                val errorMsg = e?.message ?: "unknown error"
                fileTaskCreatedCallback.onError(ERROR_CODE_GET_SIGN_ERROR, errorMsg)
            }

            override fun onResponse(tosPolicyResponse: Any?, id: Int) {
                // The type check also covers null, so a null or non-policy result skips the upload
                // and reports ERROR_CODE_GET_SIGN_ERROR.
                if (tosPolicyResponse is TosPolicyBean) {
                    uploadFile(file,
                        fileName,
                        tosPolicyResponse,
                        object : Callback<Any>() {
                            override fun parseNetworkResponse(
                                response: Response?,
                                id: Int
                            ): Any? {
                                SobLog.d(TAG, "response.code =  " + response?.code)
                                // Success needs a 2xx status that is exactly 204, so a 200 from
                                // storage counts as failure. The returned key equals the 'key'
                                // form field built in uploadFile: for example, path 'audio/' plus
                                // 'dev_42.wav' gives 'audio/dev_42.wav', which becomes the task's
                                // fileId.
                                if (response != null && response.isSuccessful && response.code == 204) {
                                    return tosPolicyResponse.path + fileName
                                } else {
                                    return null
                                }
                            }

                            override fun onError(call: Call?, e: Exception?, id: Int) {
                                DebugLogger.logError(StringBuilder("uploadFile onError: "),e?.message,TAG)
                                val errorMsg = e?.message ?: "unknown error"
                                fileTaskCreatedCallback.onError(ERROR_CODE_UPLOAD_FILE_ERROR, errorMsg)
                            }

                            override fun onResponse(response: Any?, id: Int) {
                                SobLog.d(TAG, "uploadFile onResponse: $response")

                                // A null here means storage did not answer 204, so it is reported
                                // as an upload error, not a task error.
                                if (response == null) {
                                    fileTaskCreatedCallback.onError(
                                        ERROR_CODE_UPLOAD_FILE_ERROR, "parse data error"
                                    )
                                } else {
                                    // Stage three. text is null, so the stored key is used as
                                    // fileId; translate, the languages, summary and speaker split
                                    // pass through unchanged from the public call.
                                    createSpeechOrTextAnalysisTask(
                                        response.toString(),
                                        null,
                                        format,
                                        codec,
                                        sampleRate,
                                        translate,
                                        fromLanguage,
                                        targetLanguage,
                                        summary,
                                        speakerSplit,
                                        object : Callback<Any>() {
                                        override fun parseNetworkResponse(
                                            response: Response?, id: Int
                                        ): Any? {
                                            SobLog.d(
                                                TAG,
                                                "createAsrJob response.code =  " + response?.code
                                            )
                                            // The raw body string is handed on unparsed. JSON
                                            // decoding happens in onResponse, so a malformed body
                                            // gets its own error message there.
                                            return if (response != null && response!!.isSuccessful) {
                                                response.body?.string()
                                            } else {
                                                null
                                            }
                                        }

                                        override fun onError(call: Call?, e: Exception?, id: Int) {
                                            val errorMsg = e?.message ?: "unknown error"
                                            fileTaskCreatedCallback.onError(
                                                ERROR_CODE_CREATE_TASK_ERROR,
                                                errorMsg
                                            )
                                        }

                                        override fun onResponse(response: Any?, id: Int) {
                                            SobLog.d(TAG, "createAsrJob onResponse: $response")

                                            if (response == null) {
                                                fileTaskCreatedCallback.onError(
                                                    ERROR_CODE_CREATE_TASK_ERROR, "parse data error"
                                                )
                                            } else {
                                                // taskId starts empty, so a parse exception or a
                                                // missing or non-string 'taskId' field ends with an
                                                // empty id. Only a non-empty id reaches
                                                // onTaskCreated.
                                                var taskId = ""
                                                try {
                                                    taskId = JsonParser.parseString(
                                                        response.toString()
                                                    ).getAsJsonObject().get("taskId").getAsString()
                                                } catch (e: Exception) {
                                                    e.printStackTrace()
                                                    fileTaskCreatedCallback.onError(ERROR_CODE_CREATE_TASK_ERROR, "taskId parse error")

                                                }
                                                SobLog.d(TAG, "taskId = $taskId")
                                                if (taskId.isEmpty()) {
                                                    fileTaskCreatedCallback.onError(
                                                        ERROR_CODE_CREATE_TASK_ERROR, "taskId is null"
                                                    )
                                                } else {
                                                    fileTaskCreatedCallback.onTaskCreated(taskId)
                                                }
                                            }
                                        }
                                    })
                                }
                            }
                        }
                    )
                } else {
                    fileTaskCreatedCallback.onError(ERROR_CODE_GET_SIGN_ERROR, "获取签名失败")
                }
            }
        })
    }

    /**
     * 音频上传到 TOS
     */
    internal fun uploadFile(
        file: File,
        fileName: String,
        tosPolicyBean: TosPolicyBean,
        callback: Callback<Any>
    ) {
        // Sends a multipart form POST over HTTPS to the policy's host, with the file part named by
        // the policy path. The form fields carry the signed policy, and 'key' names the stored
        // object as path plus fileName, the same value realFileRequest returns on success.
        OkHttpUtils.post().addFile(tosPolicyBean.path, fileName, file)
            .url("https://" + tosPolicyBean.host).addParams("policy", tosPolicyBean.policy)
            .addParams("x-tos-algorithm", tosPolicyBean.algorithm)
            .addParams("x-tos-credential", tosPolicyBean.credential)
            .addParams("x-tos-date", tosPolicyBean.date).addParams("x-tos-object-expires", "3")
            .addParams("x-tos-signature", tosPolicyBean.signature)
            .addParams("key", tosPolicyBean.path + fileName).build().execute(callback)
    }

    /**
     * Builds a JSON task body and posts it with auth headers. Either fileId or text must be
     * non-empty, and fileId wins when both are given: fileId 'a/b.wav' with text 'hi' sends only
     * fileId. When both are empty, the method logs and returns without calling the callback at
     * all.
     */
    internal fun createSpeechOrTextAnalysisTask(
        fileId: String?,
        text: String?,
        format: String?,
        codec: String?,
        sampleRate: Int,
        translate: Boolean,
        fromLanguage: String?,
        targetLanguage: String?,
        summary: Boolean,
        speakerSplit: Boolean,
        callback: Callback<Any>
    ) {
        try {
            val params = JSONObject()
            // 优先使用 fileId，没有时使用 text
            if (!TextUtils.isEmpty(fileId)) params.put("fileId", fileId)
            else {
                if (TextUtils.isEmpty(text)) {
                    SobLog.e(TAG, "fileId & text is null")
                    return
                }
                params.put("text", text)
            }
            params.put("format", format)
            params.put("sampleRate", sampleRate)
            params.put("codec", codec)
            params.put("translate", translate)
            // Null languages fall back to LanguageType.JA_JP as the source and LanguageType.ZH_CN
            // as the target. createFileAsrTask always passes a null target, so its tasks use
            // ZH_CN.
            params.put("language", fromLanguage ?: LanguageType.JA_JP.language)
            params.put("targetLanguage", targetLanguage ?: LanguageType.ZH_CN.language)
            params.put("summary", summary)
            params.put("speakerSplit", speakerSplit)

            AuthInfoManager.getAuthInfo(
                StarBurstSdk.getInstance().sdkContext, object : IAuthInfoGetCallback {
                    override fun onAuthInfoLoad(authInfoRes: AuthInfoRes) {
                        var asrByFileCreateUrl = NetworkConstants.getAsrByFileCreateUrl()
                        // org.json escapes '/' as '\/' when it serialises, so the replace restores
                        // plain slashes in values such as the fileId 'audio/dev_42.wav' before
                        // posting.
                        OkHttpUtils.postString().url(asrByFileCreateUrl)
                            .addCommonHeaders(authInfoRes).addPpeHeadersIfNeeded()
                            .mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
                            .content(params.toString().replace("\\/", "/")).build().execute(callback)
                    }

                    override fun onLoadFailed() {
                        SobLog.d(TAG, "Get sign error!")
                    }
                })
        } catch (e: Throwable) {
            throw e
        }
    }

    /**
     * 创建语音任务
     */
    override fun createFileAsrTask(
        file: File,
        language: LanguageType?,
        summary: Boolean,
        speakerSplit: Boolean,
        sampleRate: Int,
        format: String,
        codec: String,
        iFileTaskCreatedCallback: IFileTaskCreatedCallback
    ) {
        // The name joins the device name, the NTP-adjusted time and the codec as the extension.
        // For example, device 'pad' at time 123 with codec 'mp3' gives 'pad_123.mp3', and this
        // name is also the tail of the storage key.
        val time = NtpTimeSync.getAdjustedTime()
        val deviceName = AuthApiImpl.deviceName + "_" + time + "." + codec
        // Plain transcription: translate is false and targetLanguage is null, so only the caller's
        // source language shapes the language fields of the request.
        realFileRequest(
            file,
            deviceName,
            false,
            fromLanguage = language?.language,
            targetLanguage = null,
            summary,
            sampleRate,
            format,
            codec,
            speakerSplit,
            iFileTaskCreatedCallback
        )
    }

    override fun createTextSummaryTask(text: String, language: LanguageType?,
                                       fileTaskCreatedCallback: IFileTaskCreatedCallback) {
        // The text path skips signing and upload. It sends no fileId, forces summary on, turns
        // translation and speaker split off, leaves format and codec null with sample rate 0, and
        // leaves both languages to the defaults in createSpeechOrTextAnalysisTask.
        createSpeechOrTextAnalysisTask(null,
            text,
            null, null,
            0,false,
            null,
            null,
            true,
            false,
            object : Callback<Any>() {

                override fun parseNetworkResponse(response: Response?, id: Int): Any? {
                    SobLog.d(TAG, "createAsrJob response.code =  " + response?.code)
                    return if (response != null && response!!.isSuccessful) {
                        response.body?.string()
                    } else {
                        null
                    }
                }

                override fun onError(call: Call?, e: Exception?, id: Int) {
                    val errorMsg = e?.message ?: "unknown error"
                    fileTaskCreatedCallback.onError(ERROR_CODE_CREATE_TASK_ERROR, errorMsg)
                }

                override fun onResponse(response: Any?, id: Int) {
                    SobLog.d(TAG, "createAsrJob onResponse: $response")

                    if (response == null) {
                        fileTaskCreatedCallback.onError(
                            ERROR_CODE_CREATE_TASK_ERROR, "parse data error"
                        )
                    } else {
                        // Mirrors the audio path: an id that stays empty after parsing is reported
                        // as ERROR_CODE_CREATE_TASK_ERROR instead of reaching onTaskCreated.
                        var taskId = ""
                        try {
                            taskId = JsonParser.parseString(
                                response.toString()
                            ).getAsJsonObject().get("taskId").getAsString()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            fileTaskCreatedCallback.onError(ERROR_CODE_CREATE_TASK_ERROR, "taskId parse error")

                        }
                        SobLog.d(TAG, "taskId = $taskId")
                        if (taskId.isEmpty()) {
                            fileTaskCreatedCallback.onError(
                                ERROR_CODE_CREATE_TASK_ERROR, "taskId is null"
                            )
                        } else {
                            fileTaskCreatedCallback.onTaskCreated(taskId)
                        }
                    }
                }
            })
    }

    /**
     * Task creation and polling are separate steps. The listener goes to the shared poller, and
     * addQueryTaskId feeds that poller with ids such as the one delivered by onTaskCreated.
     */
    override fun setTaskProcessStatusListener(listener: ITaskProcessStatusListener) {
        mFileResultTaskPoller.setListener(listener)
    }

    override fun addQueryTaskId(taskId: String) {
        mFileResultTaskPoller.addTask(taskId)
    }

    override fun cancelQueryTaskId(taskId: String) {
        mFileResultTaskPoller.cancelTask(taskId)
    }

    override fun removeAllQueryTask() {
        mFileResultTaskPoller.removeAll()
    }

    /**
     * The negative codes tell the caller which stage failed: -1000 for signing, -1001 for upload,
     * -1002 for task creation or taskId parsing.
     */
    private const val ERROR_CODE_GET_SIGN_ERROR = -1000

    private const val ERROR_CODE_UPLOAD_FILE_ERROR = -1001

    private const val ERROR_CODE_CREATE_TASK_ERROR = -1002
}
