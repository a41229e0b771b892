/*
 * Deletes a memory by id through NetHelper, passing both callbacks straight through so that
 * NetHelper decides which one fires.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.helpers.NetHelper

class DeleteMemoryAction(
    private val memoryId: String,
    private val onSuccess: () -> Unit,
    private val onError: (String, Int) -> Unit,
) {
    suspend operator fun invoke() {
        NetHelper.get().deleteMemory(memoryId, onSuccess, onError)
    }
}
