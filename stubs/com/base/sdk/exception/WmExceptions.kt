// Stand-in for the glasses/watch vendor SDK's exceptions (com.base.sdk.exception), not served:
// the errors its calls end with.
package com.base.sdk.exception

/** The device link dropped while a request waited for its answer. */
class WmDisconnectedException : RuntimeException("device disconnected")

/** The device did not answer a request in time. */
class WmTimeOutException(message: String) : RuntimeException(message)

enum class WmTransferError {
    ERROR_OTHER, ERROR_LOW_POWER, ERROR_LOW_MEMORY, ERROR_FILE_EXCEPTION, ERROR_DISCONNECT, ERROR_BUSY
}

/** A file transfer to or from the device failed for [error]. */
class WmTransferException(val error: WmTransferError, message: String) : RuntimeException(message)
