/*
 * Audio bytes not yet numbered; finish marks the session's last frame.
 */
package com.daltenix.eyeEar.helpers.task

data class MluoPendingAudioFrame(
    val bytes: ByteArray,
    val finish: Boolean
)
