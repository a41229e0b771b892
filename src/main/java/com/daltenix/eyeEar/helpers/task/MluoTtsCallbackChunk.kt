/*
 * One parsed TTS frame, reshaped into the arguments the task's callbacks take.
 */
package com.daltenix.eyeEar.helpers.task

data class MluoTtsCallbackChunk(
    val messageKey: String,
    val messageId: Long,
    val qid: String,
    val index: Int,
    val payload: ByteArray,
    val isLast: Boolean
)
