/*
 * Reads the temporary summary from MeetingSummaryApi and hands it unchanged to onResult.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.helpers.MeetingSummaryApi

suspend fun queryMeetingSummaryTemp(
    onResult: (String) -> Unit
){

    val summary = MeetingSummaryApi.get().readTempSummary()
    onResult(summary)

}
