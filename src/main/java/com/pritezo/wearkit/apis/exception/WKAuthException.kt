package com.pritezo.wearkit.apis.exception

import com.pritezo.wearkit.base.connector.InterruptedConnectionException

/**
 * The device refused the authentication; the connector does not retry. [errorCode] 1 is a failed
 * login, the others a failed bind (for example 0 refused on the device, 2 timed out).
 */
class WKAuthException @JvmOverloads constructor(
    errorCode: Int,
    message: String? = null,
    cause: Throwable? = null,
) : InterruptedConnectionException(errorCode, message ?: "auth errorCode:$errorCode", cause)
