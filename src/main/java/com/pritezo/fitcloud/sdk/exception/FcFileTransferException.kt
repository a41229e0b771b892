/*
 * Signals a failed file transfer and carries a numeric error code, which is also put at the front
 * of the message.
 */
package com.pritezo.fitcloud.sdk.exception

/**
 * The message reads "errorCode:<code> <message>", and a null message appears as the word null.
 */
class FcFileTransferException(
    val errorCode: Int,
    message: String? = null,
    cause: Throwable? = null
) : FcException("errorCode:$errorCode $message", cause) {

    /**
     * Error codes run from 0 to 14 with no gaps, and each constant names one failure category.
     */
    companion object {
        const val ERROR_UNKNOWN = 0
        const val ERROR_BT_STATE = 1
        const val ERROR_DEVICE_STORAGE = 2
        const val ERROR_FILE_EXCEPTION = 3
        const val ERROR_FILE_FORMAT = 4
        const val ERROR_LOW_BATTERY = 5
        const val ERROR_DOWNLOAD = 6
        const val ERROR_PHONE_STORAGE = 7
        const val ERROR_ABORT = 8
        const val ERROR_DISCONNECT = 9
        const val ERROR_BUSY = 10
        const val ERROR_DEVICE_FILE_NOT_FOUND = 11
        const val ERROR_TIMEOUT = 12
        const val ERROR_WIFI_ENABLED = 13
        const val ERROR_NOT_NECESSARY = 14
    }
}
