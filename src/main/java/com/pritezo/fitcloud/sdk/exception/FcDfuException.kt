package com.pritezo.fitcloud.sdk.exception

/**
 * A failed upgrade or file transfer: [errorType] tells where it failed (the phone's environment,
 * the file, the device, the OTA exchange) and [errorCode] the failure within that place.
 */
class FcDfuException(
    val errorType: Int,
    val errorCode: Int,
    val errorMessage: String? = null,
    cause: Throwable? = null,
) : FcException("Dfu error type:$errorType code:$errorCode $errorMessage", cause) {

    companion object {
        const val ERROR_TYPE_ENVIRONMENT = 1
        const val ERROR_TYPE_FILE = 2
        const val ERROR_TYPE_DEVICE = 3
        const val ERROR_TYPE_OTA = 4

        @JvmStatic
        fun environment(code: Int): FcDfuException = FcDfuException(ERROR_TYPE_ENVIRONMENT, code)

        @JvmStatic
        @JvmOverloads
        fun file(code: Int, message: String? = null): FcDfuException = FcDfuException(ERROR_TYPE_FILE, code, message)

        @JvmStatic
        fun otaError(code: Int, name: String?): FcDfuException = FcDfuException(ERROR_TYPE_OTA, code, name)

        @JvmStatic
        fun otaError(code: Byte, name: String?): FcDfuException = otaError(code.toInt(), name)
    }
}
