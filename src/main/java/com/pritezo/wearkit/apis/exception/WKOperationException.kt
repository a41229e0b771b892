package com.pritezo.wearkit.apis.exception

/**
 * An operation on the device failed: [errorCode] is one of the ERROR_ codes below (the same
 * numbers as the watch SDK's operation errors, which the kits pass on as they are).
 */
class WKOperationException @JvmOverloads constructor(
    val errorCode: Int = ERROR_UNKNOWN,
    message: String? = null,
    cause: Throwable? = null,
) : WKException(message ?: "errorCode:$errorCode", cause) {

    constructor(cause: Throwable) : this(ERROR_UNKNOWN, cause.message, cause)

    constructor(errorCode: Int, cause: Throwable?) : this(errorCode, cause?.message, cause)

    companion object {
        const val ERROR_UNKNOWN = 0
        const val ERROR_OTA = 1
        const val ERROR_SYNC_DATA = 2
        const val ERROR_UN_AUTH = 3
        const val ERROR_DISCONNECT = 4
    }
}
