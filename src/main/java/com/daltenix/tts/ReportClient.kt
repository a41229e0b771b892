/*
 * Each report becomes a JSON POST launched on an IO scope, so report and reportValues return at
 * once and their replies are discarded.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.ReportData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Sends usage reports in the background; a failed report is only printed. */
object ReportClient {
    private val scope = createScope(Dispatchers.IO)

    fun report(reportId: String, data: ReportData) = send("/service/botwatch/api/report", mapOf("reportId" to reportId, "data" to data))

    /**
     * The five values go into one map under their parameter names, with nulls kept as entries.
     */
    fun reportValues(key: String, networkFlag: Int?, requestTime: Int?, resultFlag: Int?, errorCode: Int?) =
        send(
            "/service/botwatch/api/reportValues",
            mapOf("key" to key, "networkFlag" to networkFlag, "requestTime" to requestTime, "resultFlag" to resultFlag, "errorCode" to errorCode)
        )

    private fun send(path: String, body: Map<String, Any?>) {
        scope.launch {
            ApiClient.post(path) { setJsonMapBody(body) }.executeAwait(String::class.java)
        }
    }
}
