/*
 * Fetches one summary by task id once, without polling, and passes its JSON form to onResult.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.helpers.MeetingSummaryApi
import com.blankj.utilcode.util.GsonUtils

suspend fun queryMeetingSummaryByTaksId(
    taskId: String,
    onResult: (String) -> Unit
){

    val summary = MeetingSummaryApi.get().fetchSummary(taskId)
    onResult(GsonUtils.toJson(summary))

}
