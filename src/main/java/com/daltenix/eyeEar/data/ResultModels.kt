/*
 * Reply shapes of the backend: most carry a code and a message, with data as a raw string, a
 * nested object or a list. WrapResult and MemoryFetchResponse default code to -1, so a reply that
 * lacks the field never reads as 0.
 */
package com.daltenix.eyeEar.data

data class WrapResult(
    val code: Int = -1,
    val message: String? = null,
    val data: String? = null,
)

/**
 * rows holds the Azure key and area, the values the device record keeps as azureApiKey and
 * azureArea.
 */
data class AzureConfigResult(
    val code: Int? = null,
    val message: String? = null,
    val rows: Rows? = null,
) {
    data class Rows(
        val azureApiKey: String? = null,
        val area: String? = null,
    )
}

data class WSRefreshTokenResult(
    val code: Int? = null,
    val message: String? = null,
    val data: Data? = null,
) {
    /**
     * Same names as the device record's wsToken and wsExpriceTime, so the record can be copied
     * from a reply field by field.
     */
    data class Data(
        val wsToken: String? = null,
        val wsExpriceTime: Long? = null,
    )
}

data class StsUploadResult(
    val code: Int? = null,
    val success: Boolean? = null,
    val message: String? = null,
    val data: StsUploadModel? = null,
)

data class SuccessBody(
    val code: Int? = null,
    val data: String? = null,
    val message: String? = null,
)

/** data is the id of the summary task that was started. */
data class MeetingSummaryResult(
    val code: Int? = null,
    val success: Boolean? = null,
    val message: String? = null,
    val data: String? = null,
)

data class MemoryFetchResponse(
    val code: Int = -1,
    val message: String = "",
    val data: List<MemoryData>? = null,
)

/** A transcription task; status 2 once done, when both result documents can be fetched. */
data class TaskResult(
    val code: Int? = null,
    val data: String? = null,
    val taskId: String? = null,
    val status: Int? = null,
    val transcriptionUrl: String = "",
    val summarizationUrl: String = "",
) {
    /**
     * Only 2 counts; a missing (null) status or any other value gives false.
     */
    fun isCompleted(): Boolean = status == 2
}

data class NetChatBodyResult(
    val code: Int? = null,
    val message: String? = null,
    val data: String? = null,
)
