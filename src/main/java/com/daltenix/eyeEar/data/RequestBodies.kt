/*
 * Request bodies of the backend calls: login and registration, upload form fields, transcription
 * tasks, the memory store, meeting summaries, image recognition, and text, voice and simultaneous
 * translation. All four memory bodies carry tenantCode, sn and refreshType. Edit and delete name
 * their entry by memoryId, and fetch reads page by page with pageNum and pageSize.
 */
package com.daltenix.eyeEar.data

import java.io.File

/**
 * Every field is required, unlike RegisterBody, whose fields may all be left null.
 */
data class LoginBody(
    val name: String,
    val displayName: String,
    val password: String,
)

data class RegisterBody(
    val phone: String? = null,
    val displayName: String? = null,
    val password: String? = null,
)

/** The form fields of an OSS upload. */
data class MeetBody(
    val key: String,
    val fileName: String,
    val policy: String,
    val signature: String,
    val OSSAccessKeyId: String,
    val file: File,
    val success_action_status: String = "200",
)

/**
 * Every field is optional, so one shape can serve a request by file (fileUrl) or by existing task
 * (taskId).
 */
data class TranTaskBody(
    val lang: String? = null,
    val fileUrl: String? = null,
    val macAddr: String? = null,
    val xdDeviceId: String? = null,
    val taskId: String? = null,
)

/**
 * Add takes type and source, like fetch, plus the mac; edit has neither and adds memoryId.
 */
data class MemoryAddBody(
    val tenantCode: String,
    val sn: String,
    val type: String,
    val source: String,
    val key: String,
    val refreshType: Int,
    val mac: String,
    val info: String,
    val kv: Map<String, String>,
)

data class MemoryEditBody(
    val tenantCode: String,
    val sn: String,
    val memoryId: String,
    val refreshType: Int,
    val key: String,
    val kv: Map<String, String>,
    val info: String,
)

data class MemoryDeleteBody(
    val tenantCode: String,
    val sn: String,
    val refreshType: Int,
    val memoryId: String,
)

data class MemoryFetchBody(
    val tenantCode: String,
    val sn: String,
    val type: String,
    val refreshType: Int,
    val source: String,
    val pageNum: Int,
    val pageSize: Int,
)

/**
 * MeetingSummaryApi.createSummary sends this; the reply's data is the new task's id, which
 * fetchSummary then reads.
 */
data class MeetingSummaryBody(
    val type: Int,
    val text: String,
    val lang: String,
)

/**
 * stream defaults to false and image to "", while the other fields default to null.
 */
data class RecognitionImageBody(
    val recognitionType: String? = null,
    val base64: String? = null,
    val base64Canvas: String? = null,
    val appId: String? = null,
    val qid: String? = null,
    val prompt: String? = null,
    val stream: Boolean = false,
    val image: String = "",
    val imageUrl: String? = null,
)

data class AiTextBody(
    val qid: String? = null,
    val text: String? = null,
    val to: String? = null,
)

data class AiVoiceBody(
    val qid: String? = null,
    val text: String? = null,
    val to: String? = null,
)

/**
 * from and to default to "", not null, unlike qid and text.
 */
data class SimultaneousInterpretationStreamtrans(
    val from: String = "",
    val to: String = "",
    val qid: String? = null,
    val text: String? = null,
)
