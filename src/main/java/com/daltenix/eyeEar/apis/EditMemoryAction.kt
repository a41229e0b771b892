/*
 * Edits a memory's topic and content by id through NetHelper, forwarding both callbacks unchanged.
 * The call is suspending, so it must run inside a coroutine.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.helpers.NetHelper

class EditMemoryAction(
    private val memoryId: String,
    private val topic: String,
    private val content: String,
    private val onSuccess: () -> Unit,
    private val onError: (String, Int) -> Unit,
) {
    suspend operator fun invoke() {
        NetHelper.get().editMemory(memoryId, topic, content, onSuccess, onError)
    }
}
