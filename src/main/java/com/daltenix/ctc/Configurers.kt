package com.daltenix.ctc

import com.daltenix.ctc.base.AzureConfig
import com.daltenix.ctc.base.DirectChatBody
import com.daltenix.tts.JsonUtils2
import com.daltenix.tts.RequestBuilder2
import java.io.File

/** A relay call (/thirdReq and the like): ak and sn as query parameters, the body as JSON. */
class ConfigRequestConfigurer(
    private val azureConfig: AzureConfig,
    private val body: Any,
) : (RequestBuilder2) -> Unit {
    override fun invoke(request: RequestBuilder2) {
        request.addQueryParam("ak", azureConfig.ak)
        request.addQueryParam("sn", azureConfig.sn)
        request.setJsonBody(JsonUtils2.toJson(body))
    }
}

typealias DirectConfigRequestConfigurer = ConfigRequestConfigurer

/** The upstream call that the relay described: its headers and its JSON body. */
class DirectRequestConfigurer(private val directChatBody: DirectChatBody) : (RequestBuilder2) -> Unit {
    override fun invoke(request: RequestBuilder2) {
        directChatBody.header?.forEach { (name, value) -> request.setHeader(name, value) }
        request.setJsonBody(directChatBody.body.orEmpty())
    }
}

/** One header and a JSON body. */
class PostConfigurer(
    private val key: String,
    private val value: String,
    private val body: String,
) : (RequestBuilder2) -> Unit {
    override fun invoke(request: RequestBuilder2) {
        request.setHeader(key, value)
        request.setJsonBody(body)
    }
}

class FileDownloadConfigurer(
    private val cacheDir: File,
    private val fileName: String,
) : (RequestBuilder2) -> Unit {
    override fun invoke(request: RequestBuilder2) {
        request.setDownloadDir(cacheDir)
        request.setFileName(fileName)
    }
}
