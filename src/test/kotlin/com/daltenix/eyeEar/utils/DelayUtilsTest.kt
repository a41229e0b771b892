/*
 * Checks that queued usage records are sent as one batch. A trace report and a metrics entry are
 * queued, then two flushes follow. The loopback server must receive exactly one POST whose body is
 * a two-element JSON array in queue order. The server's URL is injected through the
 * ServerSettings.PROPERTY system property and cleared afterwards.
 */
package com.daltenix.eyeEar.utils

import com.daltenix.eyeEar.data.ReportData
import com.daltenix.tts.ServerSettings
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.TimeUnit

/** Usage reports are queued and sent together in one request to the backend. */
class DelayUtilsTest {
    @Test
    fun queuedReportsGoOutAsOneBatchAndAnEmptyQueueSendsNothing() {
        val server = MockWebServer()
        server.enqueue(MockResponse())
        server.start()
        // The backend base URL comes from this property, so it must be set before any DelayUtils
        // call sends; clearing it in finally keeps later tests off this server.
        System.setProperty(ServerSettings.PROPERTY, server.url("/").toString())
        try {
            val data = ReportData("d", "m", "d", "s", "ear", "c", "chat", "llm", "en", "zh", 0, 0, 0, 0, 0L, 0L, "v", "p", "")
            DelayUtils.report("t1", data)
            DelayUtils.reportMetrics("asr", 120, 5, 2, null)
            DelayUtils.flush()
            // This second flush finds the queue already emptied; the requestCount check of 1 below
            // shows it sends nothing.
            DelayUtils.flush()

            // takeRequest waits up to five seconds, so an asynchronous send is still caught; null
            // means nothing arrived and the !! fails the test.
            val request = server.takeRequest(5, TimeUnit.SECONDS)!!
            assertEquals("/service/botwatch/api/report", request.path)
            val batch = JSONArray(request.body.readUtf8())
            // Index 0 is the trace report and index 1 the metrics entry with its cost of 120 ms,
            // matching the order of the two calls above.
            assertEquals(2, batch.length())
            assertEquals("t1", batch.getJSONObject(0).getString("traceId"))
            assertEquals(120, batch.getJSONObject(1).getInt("costMs"))
            assertEquals(1, server.requestCount)
        } finally {
            System.clearProperty(ServerSettings.PROPERTY)
            server.shutdown()
        }
    }
}
