package com.daltenix.eyeEar.helpers

import com.blankj.utilcode.util.GsonUtils
import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.ChatBodyRequest
import com.daltenix.eyeEar.data.MeetingSummary
import com.daltenix.eyeEar.data.MeetingSummaryBody
import com.daltenix.eyeEar.data.MeetingSummaryResult

/**
 * Meeting summaries and the chat of the backend. Every call carries the device's ak and sn as
 * query parameters. createSummary starts a summary task (data is its id), fetchSummary reads the
 * task's state, readTempSummary the summary templates; the chat answers as a whole (chatSummary)
 * or, for a streaming request, line by line (chatWithBody).
 */
class MeetingSummaryApi private constructor() {

    companion object {
        private const val CHAT_PATH = "/dmp/llm/chat"
        private val shared by lazy { MeetingSummaryApi() }

        fun get(): MeetingSummaryApi = shared

        fun getInstance(): MeetingSummaryApi = shared
    }

    private val api get() = ApiServiceProvider.instance()

    private fun akSn(): Map<String, String> {
        val azure = AppConfig.settings.get().keyResult().azureConfig
        return mapOf("ak" to azure.ak, "sn" to azure.sn)
    }

    suspend fun createSummary(body: MeetingSummaryBody): MeetingSummaryResult = api.generateSummary(akSn(), body)

    suspend fun fetchSummary(taskId: String): MeetingSummary? = api.getSummaryTaskInfo(taskId, akSn())

    /** The templates as JSON, or "" when the server gives none. */
    suspend fun readTempSummary(): String {
        val response = api.getSummaryTemplate(akSn())
        return if (response.isSuccessful) GsonUtils.toJson(response.body()) else ""
    }

    /** The whole answer in one callback; "" when the server fails. */
    suspend fun chatSummary(body: ChatBodyRequest, onResult: (String) -> Unit) {
        val response = api.chat(CHAT_PATH, akSn(), body.copy(stream = false))
        onResult(if (response.isSuccessful) response.body()?.use { it.string() }.orEmpty() else "")
    }

    /** Each line of a streamed answer (or the whole answer) in its own callback. */
    suspend fun chatWithBody(body: ChatBodyRequest, onResult: (String) -> Unit) {
        if (!body.stream) return chatSummary(body, onResult)
        api.chatStream(CHAT_PATH, akSn(), body).process { line -> if (line.isNotBlank()) onResult(line) }
    }
}
