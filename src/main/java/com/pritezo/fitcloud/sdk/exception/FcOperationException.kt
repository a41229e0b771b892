/*
 * Reports a failed SDK operation by category code, which defaults to ERROR_UNKNOWN, with an
 * optional cause.
 */
package com.pritezo.fitcloud.sdk.exception

class FcOperationException(
    val errorCode: Int = ERROR_UNKNOWN,
    cause: Throwable? = null
) : FcException(cause) {
    companion object {
        const val ERROR_UNKNOWN = 0
        const val ERROR_OTA = 1
        const val ERROR_SYNC_DATA = 2
        const val ERROR_UN_AUTH = 3
    }
}
