package com.pritezo.wearkit.base.download

import java.io.IOException

/**
 * A download failed: [errorCode] is [ERROR_NETWORK], [ERROR_HTTP] (with the [httpCode]),
 * [ERROR_IO] or [ERROR_MD5].
 */
class FileDownloadException(
    val errorCode: Int,
    val httpCode: Int = 0,
    message: String? = null,
    cause: Throwable? = null,
) : IOException(message ?: "errorCode:$errorCode httpCode:$httpCode", cause) {
    companion object {
        const val ERROR_NETWORK = 1
        const val ERROR_HTTP = 2
        const val ERROR_IO = 3
        const val ERROR_MD5 = 4
    }
}
