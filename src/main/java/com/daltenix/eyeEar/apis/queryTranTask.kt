/*
 * Queries the task through HoinetHelper and passes the reply to onBlock, turning null into empty
 * text.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.TaskInfoBody
import com.daltenix.eyeEar.helpers.HoinetHelper

suspend fun queryTranTask(
    body: TaskInfoBody,
    onBlock: (String) -> Unit
) {
    onBlock(HoinetHelper.get().queryTranTask(body).orEmpty())
}
