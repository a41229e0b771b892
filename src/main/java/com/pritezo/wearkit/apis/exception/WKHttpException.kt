package com.pritezo.wearkit.apis.exception

/**
 * A request to a server failed with the HTTP (or server) [code].
 */
class WKHttpException @JvmOverloads constructor(
    val responseCode: Int,
    message: String? = null,
    cause: Throwable? = null,
) : WKException("code:$responseCode ${message ?: ""}", cause)
