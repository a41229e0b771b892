/*
 * Logs the buffer's byte count, then hands that same buffer to the callback.
 */
package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.utils.LogUtils

fun sendBufferAction(buffer: ByteArray, callback: (ByteArray) -> Unit) {
    LogUtils.logInfo("text2speech buffer: ${buffer.size}")
    callback(buffer)
}
