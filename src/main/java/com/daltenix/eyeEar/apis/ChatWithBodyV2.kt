/*
 * Asks MeetingSummaryApi for a chat reply and delivers the result to the callback on the main
 * dispatcher.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.ChatBodyRequest
import com.daltenix.eyeEar.helpers.MeetingSummaryApi
import com.daltenix.eyeEar.interfaces.ISimpleCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun CoroutineScope.chatWithBodyV2(body: ChatBodyRequest, block: ISimpleCallback) {
    MeetingSummaryApi.getInstance().chatWithBody(body) {
        // The launch uses the receiver scope, so the callback does not run if that scope is
        // cancelled before dispatch.
        this.launch(Dispatchers.Main) { block.onSuccess(it) }
    }
}
