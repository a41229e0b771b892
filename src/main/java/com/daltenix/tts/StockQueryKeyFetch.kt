/*
 * Queries the gateway for a key result and delivers it on the main thread, with null turned into
 * an empty string.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.StockQueryBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StockQueryKeyFetch {

    internal suspend fun fetch(body: StockQueryBody, callback: (String) -> Unit) {
        val result = AigcQueryGateway.instance.queryKey(body)
        withContext(Dispatchers.Main) {
            callback(result ?: "")
        }
    }
}
