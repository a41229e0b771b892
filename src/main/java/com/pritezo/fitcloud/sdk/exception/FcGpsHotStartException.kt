package com.pritezo.fitcloud.sdk.exception

/** A failed GPS hot-start update; [errorCode] tells why. */
class FcGpsHotStartException(val errorCode: Int) : FcException("GPS hot start error:$errorCode") {
    companion object {
        const val ERROR_DISCONNECTED = 0
        const val ERROR_UPDATING = 1
        const val ERROR_NOT_SUPPORT = 2
    }
}
