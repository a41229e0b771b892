/*
 * Posts a stock query as JSON, with the overseas request parameters, to one of three endpoints
 * that differ only in the last path segment, and yields the reply text.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.StockQueryBody

/** The stock queries of the AIGC service; each returns the reply text, null on failure. */
class AigcQueryGateway private constructor() {

    companion object {
        val instance by lazy { AigcQueryGateway() }
    }

    suspend fun queryBody(body: StockQueryBody): String? = query("body", body)

    suspend fun queryKey(body: StockQueryBody): String? = query("key", body)

    suspend fun queryString(body: StockQueryBody): String? = query("string", body)

    /**
     * Any exception, whether from building or from sending, is printed and turned into null, so
     * callers get null instead of an exception.
     */
    private suspend fun query(kind: String, body: StockQueryBody): String? = try {
        ApiClient.post("/thrid/stock/$kind") {
            OverseaRequestParamsBuilder(AppContainer.getInstance().getCachedKeyResult(), CtHelper.get()).invoke(this)
            setJsonBody(JsonUtils2.toJson(body))
        }.executeAwait(String::class.java)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
