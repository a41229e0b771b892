package com.daltenix.eyeEar.utils

import com.daltenix.eyeEar.data.ReportData
import com.daltenix.tts.ServerSettings
import com.google.gson.Gson
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Usage reports are queued and sent together, every delayMillis (the device record's uSpace, in
 * seconds, once init has set it).
 */
object DelayUtils {
    @Volatile
    private var delayMillis = 10_000L
    private val pending = ConcurrentLinkedQueue<Map<String, Any?>>()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var job: Job? = null
    private val client by lazy { OkHttpClient() }

    fun setDelayMillis(millis: Long) {
        delayMillis = millis
    }

    /** Starts the loop that sends the queued reports; a second call does nothing. */
    @Synchronized
    fun delay() {
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                kotlinx.coroutines.delay(delayMillis)
                flush()
            }
        }
    }

    fun report(traceId: String, data: ReportData) {
        pending.add(mapOf("traceId" to traceId, "data" to data))
    }

    fun reportMetrics(key: String, costMs: Int?, textLen: Int?, audioSec: Int?, errorCode: Int?) {
        pending.add(mapOf("key" to key, "costMs" to costMs, "textLen" to textLen, "audioSec" to audioSec, "errorCode" to errorCode))
    }

    /** Sends what is queued in one request; a failed send is dropped and only printed. */
    fun flush() {
        val batch = generateSequence { pending.poll() }.toList()
        if (batch.isEmpty()) return
        val request = Request.Builder()
            .url(ServerSettings.url("https://api.service.example/service/botwatch/api/report"))
            .post(Gson().toJson(batch).toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        try {
            client.newCall(request).execute().close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
