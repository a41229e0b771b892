package com.pritezo.wearkit.abmate.internal

import com.pritezo.wearkit.base.rx.CompletableRetryDelay
import com.pritezo.wearkit.base.rx.CompletableRetryStrategy

/**
 * The retries of a pre-connected step: three more tries, one second apart.
 */
internal class RetryStrategy : CompletableRetryStrategy {
    override fun create() = CompletableRetryDelay(MAX_RETRIES, RETRY_DELAY_MS)

    private companion object {
        const val MAX_RETRIES = 3
        const val RETRY_DELAY_MS = 1000L
    }
}
