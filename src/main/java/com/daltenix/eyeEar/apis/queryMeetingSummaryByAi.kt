/*
 * Builds a chat request pairing the configured system prompt with the given text and sends it
 * through chatSummary, which delivers output to onResult.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.ChatBodyRequest
import com.daltenix.eyeEar.data.Msg
import com.daltenix.eyeEar.helpers.MeetingSummaryApi
import java.util.UUID

suspend fun queryMeetingSummaryByAi(
    text: String,
    onResult: (String) -> Unit
){
    // Each call gets a fresh random message id, and an unset prompt becomes an empty system
    // message.
    val chatBodyRequest = ChatBodyRequest(
        query = text,
        "doubao",
        msgId = UUID.randomUUID().toString(),
        deviceId = AppConfig.settings.get().current().deviceId,
        true,
        2000,
        false,
        promptMsgList = listOf(
            Msg("system", AppConfig.settings.get().current().xprompt ?: ""),
            Msg("user", text)
        )
    )
    MeetingSummaryApi.get().chatSummary(
        chatBodyRequest,
        onResult
    )

}
