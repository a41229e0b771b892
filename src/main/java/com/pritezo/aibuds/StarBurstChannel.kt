package com.pritezo.aibuds

import com.pritezo.aibuds.model.AIRecordInfo

const val AI_FILE_ASR_ERROR_MESSAGE = "转录失败，请重试"
private const val SINGLE_ROUND_ANSWER_TIMEOUT_MS = 10_000L

fun aiFileAsrErrorMessage(error: Throwable): String {
    // A null or blank message falls back to the default text.
    return error.message?.takeIf { it.isNotBlank() } ?: AI_FILE_ASR_ERROR_MESSAGE
}

fun parseAiChatPcmDebugEnabled(arguments: Any?): Boolean? {
    // Null for non-map arguments, a missing key or a non-Boolean value, so callers can tell "not
    // given" from false.
    return (arguments as? Map<*, *>)?.get("enabled") as? Boolean
}

fun stopMultiAIChatSession(
    rejectPendingDeviceChat: () -> Unit,
    isPritezoKit: Boolean,
    finishPritezoInput: () -> Unit,
    disposeChat: () -> Unit
) {
    // The pending device chat is rejected first in both branches.
    rejectPendingDeviceChat()
    if (isPritezoKit) {
        finishPritezoInput()
    } else {
        disposeChat()
    }
}

fun buildAIRecordFileFinishInfo(
    filePath: String,
    recognizeLan: String,
    startTime: Long,
    fileType: Int
) = AIRecordInfo(
    isSuccess = true,
    message = "",
    recognizeLan = recognizeLan,
    recordingTime = startTime,
    fileType = fileType,
    filePath = filePath,
    isOpusFile = true
)
