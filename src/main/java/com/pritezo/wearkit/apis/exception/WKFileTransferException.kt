package com.pritezo.wearkit.apis.exception

import com.pritezo.wearkit.base.download.FileDownloadException

/**
 * A file transfer failed: [errorCode] is one of the ERROR_ codes below (the same numbers as the
 * watch SDK's transfer errors, which the kits pass on as they are).
 */
class WKFileTransferException @JvmOverloads constructor(
    val errorCode: Int,
    message: String? = null,
    cause: Throwable? = null,
) : WKException(message ?: "errorCode:$errorCode", cause) {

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

/** A failed download as a transfer error ([WKFileTransferException.ERROR_DOWNLOAD]). */
fun mapFileDownloadException(e: FileDownloadException): WKFileTransferException =
    WKFileTransferException(WKFileTransferException.ERROR_DOWNLOAD, e.message, e)

/** A failed download as a transfer error; other errors are left as they are. */
fun Throwable.mapFileDownloadException(): Throwable =
    if (this is FileDownloadException) mapFileDownloadException(this) else this
