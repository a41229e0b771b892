package com.pritezo.fitcloud.sdk.exception

/** An operation that could not run at all (no permission, no adapter, a Bluetooth state error). */
class FcOperationException2(message: String? = null, cause: Throwable? = null) : FcException(message, cause)
