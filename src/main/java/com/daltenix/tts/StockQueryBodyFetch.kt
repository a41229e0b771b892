/*
 * Queries the gateway for a body result and delivers it on the main thread, with null turned into
 * an empty string.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.StockQueryBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StockQueryBodyFetch {

    internal suspend fun fetch(body: StockQueryBody, callback: (String) -> Unit) {
        val result = AigcQueryGateway.instance.queryBody(body)
        withContext(Dispatchers.Main) {
            callback(result ?: "")
        }
    }
}
