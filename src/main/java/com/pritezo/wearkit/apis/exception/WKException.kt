package com.pritezo.wearkit.apis.exception

/**
 * The base of the errors the kits report.
 */
open class WKException(
    message: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
