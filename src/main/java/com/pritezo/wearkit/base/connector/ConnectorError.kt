package com.pritezo.wearkit.base.connector

/**
 * One failed connection attempt: [attempt] counts from 0, [allowRetry] tells whether another
 * attempt follows, in [retryDelayMillis] when one is scheduled.
 */
data class ConnectorError(
    val throwable: Throwable,
    val attempt: Int,
    val allowRetry: Boolean,
    val retryDelayMillis: Long?,
)
