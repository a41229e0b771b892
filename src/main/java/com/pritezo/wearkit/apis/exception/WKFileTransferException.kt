package com.pritezo.wearkit.apis.exception

import com.pritezo.wearkit.base.download.FileDownloadException

/**
 * A file transfer failed. [errorCode]: 0 unknown, 2 busy, 3 bad file, 4 bad format, 5 device
 * refused, 6 no space, 8 cancelled, 9 disconnected, 10 download failed.
 */
class WKFileTransferException @JvmOverloads constructor(
    val errorCode: Int,
    message: String? = null,
    cause: Throwable? = null,
) : WKException(message ?: "errorCode:$errorCode", cause) {
    companion object {
        const val ERROR_FILE_FORMAT = 4
    }
}

/** A failed download as a transfer error (code 10). */
fun mapFileDownloadException(e: FileDownloadException): WKFileTransferException =
    WKFileTransferException(10, e.message, e)

/** A failed download as a transfer error; other errors are left as they are. */
fun Throwable.mapFileDownloadException(): Throwable =
    if (this is FileDownloadException) mapFileDownloadException(this) else this
