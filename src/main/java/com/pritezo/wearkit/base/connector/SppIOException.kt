package com.pritezo.wearkit.base.connector

import java.io.IOException

/**
 * A read or write on an SPP (RFCOMM) socket failed.
 */
class SppIOException(message: String?, cause: Throwable? = null) : IOException(message, cause)
