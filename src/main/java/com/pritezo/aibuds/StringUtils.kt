package com.pritezo.aibuds

import com.pritezo.wearkit.apis.exception.WKAuthException
import com.pritezo.wearkit.base.connector.DisconnectedReason

/**
 * The codes by which Flutter tells connection failures apart: the ordinal of the
 * [DisconnectedReason] that the failure leads to.
 */
object StringUtils {

    /** A failed connection attempt of the device kit. */
    fun mapConnectorErrorReasonToInt(reason: Throwable): Int = when (reason) {
        // The connectors report error code 1 as a failed login and any other as a failed bind.
        is WKAuthException -> if (reason.errorCode == 1) {
            DisconnectedReason.AUTH_LOGIN_FAILED.ordinal
        } else {
            DisconnectedReason.AUTH_BIND_FAILED.ordinal
        }
        else -> DisconnectedReason.ERROR_UNKNOWN.ordinal
    }

    /** A failed connection attempt of the earphone kit, coded as the device kit's. */
    fun mapErrorReasonToInt(reason: Throwable): Int = mapConnectorErrorReasonToInt(reason)
}
