package com.pritezo.wearkit.apis.exception

/**
 * An operation on the device failed: [errorCode] is [ERROR_UNKNOWN], [ERROR_DISCONNECT],
 * [ERROR_DEVICE] (the device refused it) or another code of the kit.
 */
class WKOperationException @JvmOverloads constructor(
    val errorCode: Int = ERROR_UNKNOWN,
    message: String? = null,
    cause: Throwable? = null,
) : WKException(message ?: "errorCode:$errorCode", cause) {

    constructor(cause: Throwable) : this(ERROR_UNKNOWN, cause.message, cause)

    companion object {
        const val ERROR_UNKNOWN = 0
        const val ERROR_DISCONNECT = 1
        const val ERROR_DEVICE = 2
    }
}
