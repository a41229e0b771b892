package com.pritezo.wearkit.apis.exception

/**
 * The phone's location could not be had: [errorCode] tells why (for example no permission, or the
 * location service off).
 */
class WKLocationException(
    val errorCode: Int,
    message: String? = null,
    cause: Throwable? = null,
) : WKException(message ?: "errorCode:$errorCode", cause)
