package com.daltenix.tts

import okhttp3.OkHttpClient

/**
 * 通用HTTP请求构建器。
 *
 * Usage:
 * ```kotlin
 * ApiClient.configure("https://www.example.com") { ... }      // 全局client及baseUrl
 * val httpPost = ApiClient.post("https://www.example.com/path") {
 *     addQueryNumber("platform", 2)                                                // url参数
 *     setHeader("token","token")                                                   // 请求头
 *     setJsonMapBody(mapOf("uId" to 5,"categoryId" to 8,"categoryName" to name ))  // body
 *     setClientConfig { callTimeout(60,TimeUnit.MINUTES) }                         // 单独的client配置
 * }
 *
 * val httpPost2 = ApiClient.get("/path2") {                                        // 相对路径拼接baseUrl
 *     setDownloadDir(dir)                                                          // 下载目录
 *     setFileName(fileName)                                                        // 下载文件名
 * }
 *
 * ```
 * 创建 Call：`httpPost.createCall()`
 * 直接执行：`httpPost.executeAs(Response::class.java)`
 * 取 String：`httpPost.executeAs(String::class.java)`
 * 下载文件：`httpPost2.executeAs(File::class.java)`
 */
object ApiClient {

    /** 配置对象 */
    @Volatile
    var client: OkHttpClient = OkHttpClient()
        /**
         * Only configure replaces it. Volatile makes the new value visible to other threads.
         */
        private set

    /** URL */
    @Volatile
    var baseUrl: String = ""
        private set

    /** get请求 */
    inline fun get(url: String, noinline block: ApiRequest.() -> Unit): ApiRequest = request("GET", url,block)

    /** post请求 */
    inline fun post(url: String, noinline block: ApiRequest.() -> Unit): ApiRequest = request("POST", url,block)

    /** 设置配置对象,及 baseUrl */
    fun configure(baseUrl: String, block: OkHttpClient.Builder.() -> Unit) {
        // The two fields are written separately, so a concurrent request may pair the new baseUrl
        // with the old client.
        ApiClient.baseUrl = baseUrl;
        ApiClient.client = OkHttpClient.Builder().apply(block).build();
    }

    /** 请求构建 */
    @PublishedApi
    internal fun request(
        method: String, url: String,
        block: ApiRequest.() -> Unit
    ): ApiRequest {
        val targetUrl = if (url.startsWith("http://") || url.startsWith("https://")){
            url
        }else{
            baseUrl + url //baseUrl可能为空
        };

        // The client current at this moment is captured. A later configure does not affect
        // requests already built.
        return ApiRequest(method, targetUrl, client)
            .apply(block);
    }

}
