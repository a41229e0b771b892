/*
 * An audio frame already sent, with its sequence, kept until acknowledged.
 */
package com.daltenix.eyeEar.helpers.task

data class MluoQueuedAudioFrame(
    val seq: Long,
    val bytes: ByteArray,
    val finish: Boolean
)
