/*
 * Passes a memory's topic, content and type to NetHelper, which reports either the new key id or
 * an error message and code.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.MemoryType
import com.daltenix.eyeEar.helpers.NetHelper

suspend fun addMemory(
    topic: String,
    content: String,
    type: MemoryType,
    onSuccess: (keyId: String) -> Unit,
    onError: (msg: String, code: Int) -> Unit
) {
    return NetHelper.get()
        .addMemory(topic, content, type, onSuccess, onError)
}
