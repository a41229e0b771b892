/*
 * Creates a summary task, then polls it until it stops loading, handing the summary as JSON to
 * onResult or an error text to onError.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.MeetingSummaryBody
import com.daltenix.eyeEar.helpers.MeetingSummaryApi
import com.blankj.utilcode.util.GsonUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

suspend fun queryMeetingSummary(
    body: MeetingSummaryBody,
    onResult: (String) -> Unit,
    onError: (String) -> Unit
){
    try {
        val summaryResult = MeetingSummaryApi.get().createSummary(body)
        if (summaryResult.code != null && summaryResult.code == 0) {
            //执行任务
            while (true) {
                // A missing task id from createSummary is sent as an empty string.
                val summary = MeetingSummaryApi.get().fetchSummary(summaryResult.data ?: "")
                if (summary?.isSuccess() == true) {
                    //延时
                    delay(8000)
                }
                // A null summary or any non-loading state ends the loop; only a success state
                // first waits 8 seconds.
                if (summary?.isLoading() != true) {
                    //不再加载，返回结果
                    onResult(GsonUtils.toJson(summary))
                    break
                }
            }
        } else {
            onError(summaryResult.message ?: "")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e.printStackTrace()
        onError(e.message ?: "")
    }
}
