package com.pritezo.wearkit.base.ota

/**
 * An OTA transfer failed. [errorCode]: [ERROR_UNKNOWN], [ERROR_READ_FILE], [ERROR_FILE_FORMAT],
 * [ERROR_DEVICE] (the device answered with [ackStatus]), [ERROR_CANCELLED] or [ERROR_DISCONNECTED].
 */
class OtaException @JvmOverloads constructor(
    val errorCode: Int,
    val ackStatus: Int = 0,
) : Exception("errorCode:$errorCode ackStatus:$ackStatus") {

    companion object {
        const val ERROR_UNKNOWN = 0
        const val ERROR_READ_FILE = 1
        const val ERROR_FILE_FORMAT = 2
        const val ERROR_DEVICE = 3
        const val ERROR_CANCELLED = 4
        const val ERROR_DISCONNECTED = 5

        /** The device refused a command with [status] (128: no answer). */
        @JvmStatic
        fun fromAckError(status: Int): OtaException = OtaException(ERROR_DEVICE, status)
    }
}
