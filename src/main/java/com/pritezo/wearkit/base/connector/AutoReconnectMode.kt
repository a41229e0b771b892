package com.pritezo.wearkit.base.connector

enum class AutoReconnectMode {
    /** Retries at once in the foreground, with a growing delay in the background. */
    BALANCED,

    /** Retries at the shortest interval, in the background too. */
    LOW_LATENCY,

    /** A failed attempt is not retried. */
    DISABLED;

    fun canRetryContinue(): Boolean = this != DISABLED
}
