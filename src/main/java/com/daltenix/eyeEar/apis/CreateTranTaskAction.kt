/*
 * Sends a task body through HoinetHelper.sendTranTask and hands the returned string to onBlock,
 * with null mapped to empty.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.TaskBody
import com.daltenix.eyeEar.helpers.HoinetHelper

class CreateTranTaskAction(
    private val body: TaskBody,
    private val onBlock: (String) -> Unit,
) {
    suspend operator fun invoke() {
        val s = HoinetHelper.get().sendTranTask(body)
        onBlock(s.orEmpty())
    }
}
