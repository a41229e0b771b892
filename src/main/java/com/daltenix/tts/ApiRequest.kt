/*
 * Collects query parameters, headers, a JSON or form body, client tweaks and download settings,
 * then builds an OkHttp call from them in createCall. executeAs runs that call on the current
 * thread and executeAwait suspends on an enqueued one; both hand the response to parseResponse,
 * which returns the raw Response, the body as a String, or a downloaded File.
 */
package com.daltenix.tts

import com.google.gson.Gson

import java.io.File
import java.io.IOException

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * url must be absolute: toHttpUrl throws IllegalArgumentException otherwise, for example for a
 * relative path joined to an empty baseUrl.
 */
class ApiRequest(
    val method: String,
    url: String,
    var client: OkHttpClient
) {

    private val urlBuilder = url.toHttpUrl().newBuilder();
    private val requestBuilder = Request.Builder();
    private val formBuilder = FormBody.Builder();

    private var downloadDir: File? = null;
    private var fileName: String? = null;
    /**
     * When true, downloadFile writes to a temporary file and renames it to fileName only after the
     * copy completes.
     */
    private var useTempFile: Boolean = false;
    private var body: RequestBody? = null;

    /**@addQueryNumber("platform", 2);*/
    fun addQueryNumber(name: String, value: Number?) {
        // A null value adds nothing; otherwise toString is used, so 2 becomes "2" and 2.5 becomes
        // "2.5".
        value?.let { addQueryParam(name, it.toString()) };
    }

    /**@setHeader("token","Bearer 123") */
    fun setHeader(name: String, value: String) {
        // Replaces earlier values for this header name, whereas addHeader appends another value.
        requestBuilder.header(name, value);
    }

    /**@addHeader("token","Bearer 123") */
    fun addHeader(name: String, value: String) {
        requestBuilder.addHeader(name, value);
    }

    fun setBody(body : RequestBody?) {
        this.body = body;
    }

    /**@addQueryParam("token","Bearer 123") */
    fun addQueryParam(name: String, value: String?) {
        urlBuilder.addQueryParameter(name, value);
    }

    /**@addFormField("user_id", 1001) */
    fun addFormField(name: String, value: Any?) {
        value?.let { formBuilder.add(name, it.toString()) };
    }
    /** builder config HTTP 配置 */
    fun setClientConfig(block: OkHttpClient.Builder.() -> Unit) {
        // Only this request gets the derived client; calling it twice stacks both configurations.
        client = client.newBuilder().apply(block).build();
    }


    /** app应用json HTTP Body */
    fun setJsonBody(json: String?) {
        val mediaType = "application/json; charset=utf-8".toMediaType();

        // A null json clears any earlier body, so createCall falls back to the form fields.
        body = json?.toRequestBody(mediaType);
    }

    /** @setJsonMapBody(mapOf("uId" to 5,"categoryId" to 8,"categoryName" to name )) */
    fun setJsonMapBody(data: Map<*, *>) {
        setJsonBody(Gson().toJson(data));
    }

    /** 下载目录 */
    fun setDownloadDir(dir: File) {
        downloadDir = dir
    }

    /** 是否先下载到临时文件，完成后再重命名 */
    fun setTempFileEnabled(enabled: Boolean) {
        useTempFile = enabled
    }

    /** 设置文件名 */
    fun setFileName(name: String) {
        fileName = name
    }

    /** 创建请求 */
    fun createCall(): Call {
        val requestUrl = urlBuilder.build();

        val requestBuild = requestBuilder.url(requestUrl);
        // GET never sends a body; other methods use the explicit body if set, else the form, so a
        // POST with no fields sends an empty form.
        val requestBody = if (method == "GET") null else body ?: formBuilder.build();

        val okRequest = requestBuild
            .method(method, requestBody)
            .build();

        return client.newCall(okRequest);
    }

    /** 执行请求 */
    @Suppress("UNCHECKED_CAST")
    fun <T> executeAs(responseParseType: Class<T>): T? {
        val call = createCall();
        val response = call.execute();

        return parseResponse(response, responseParseType) as T?;
    }

    /** 执行协程请求 */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T> executeAwait(responseParseType: Class<T>): T? = suspendCancellableCoroutine { continuation ->

        val call = createCall();

        continuation.invokeOnCancellation {
            call.cancel();
        };

        call.enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e);
            }

            override fun onResponse(call: Call, response: Response) {
                // Cancelled meanwhile: the response is closed and dropped.
                if (!continuation.isActive) {
                    response.closeQuietly();
                    return;
                }

                val data: T?
                try {
                    // Runs on OkHttp's callback thread, downloads included; non-2xx statuses and
                    // parse errors resume the coroutine with that exception.
                    data = parseResponse(response, responseParseType) as T?;
                } catch (e: Exception) {
                    continuation.resumeWithException(e);
                    return;
                }

                // If cancellation wins before delivery, a raw Response is closed; String and File
                // results need no cleanup.
                continuation.resume(data) {
                    if (data is Response) {
                        data.closeQuietly();
                    }
                };
            }
        });
    }

    /**  解析响应 */
    fun parseResponse(response: Response, responseParseType: Class<*>): Any? {
        // Returned open with its status unchecked; the caller must close it.
        if (responseParseType === Response::class.java) {
            return response;
        }

        // use closes the response afterwards; a 404 throws an IOException whose message starts
        // with "HTTP 404: ".
        return response.use {
            if (!it.isSuccessful) {
                throw IOException("HTTP " + it.code + ": " + it.message);
            }

            when {
                responseParseType === String::class.java -> {
                    it.body?.string();
                }

                responseParseType === File::class.java -> {
                    downloadFile(it);
                }

                else -> {
                    throw IllegalArgumentException("不支持的响应类型: " + responseParseType.name);
                }
            }
        }
    }

    /** 下载文件 */
    fun downloadFile(response: Response): File {
        val dir = downloadDir ?:  throw IllegalArgumentException("未设置下载目录");
        val name = fileName ?:  throw IllegalArgumentException("未设置下载文件名");

        // The second isDirectory check covers mkdirs failing because the directory appeared in
        // between.
        if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
            throw IOException("无法创建下载目录: $dir");
        }

        val targetFile = File(dir, name);
        // The temp file, named sdk-*.downloading, sits beside the target so the rename stays
        // within one directory.
        val outputFile = if (useTempFile) File.createTempFile("sdk-", ".downloading", dir) else targetFile;

        try {
            val responseBody = response.body ?: throw IOException("下载响应体为空");
            responseBody.byteStream().use { input->
                outputFile.outputStream().use { output->
                    input.copyTo(output);
                };
            }

            if (useTempFile && !outputFile.renameTo(targetFile)) {
                throw IOException("无法保存下载文件: $targetFile");
            }
        } catch (e: Exception) {
            // Deletes what was written: the temp file, or in direct mode the target itself, which
            // may already have overwritten an existing file of that name.
            outputFile.delete();
            throw e;
        }

        return targetFile;
    }
}
