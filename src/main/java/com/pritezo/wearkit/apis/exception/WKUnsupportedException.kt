/*
 * Error for an unsupported operation; message and cause are optional.
 */
package com.pritezo.wearkit.apis.exception

class WKUnsupportedException(
    message: String? = null,
    cause: Throwable? = null,
) : WKException(message, cause)
