/*
 * Submits a task body through HoinetHelper and passes the response string to onBlock, with null
 * turned into an empty string.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.TaskBody
import com.daltenix.eyeEar.helpers.HoinetHelper

class CreateTaskAfterWheelAction(
    private val body: TaskBody,
    private val onBlock: (String) -> Unit,
) {
    suspend operator fun invoke() {
        val s = HoinetHelper.get().submitTask(body)
        onBlock(s.orEmpty())
    }
}
