package com.pritezo.wearkit.base.connector

/**
 * A connection failure that is not retried: the connector stops and reports
 * [DisconnectedCause.Interrupted].
 */
open class InterruptedConnectionException(
    val errorCode: Int,
    message: String? = null,
    cause: Throwable? = null,
) : Exception(message ?: "errorCode:$errorCode", cause)
