/*
 * A pending audio frame stamped with the millisecond time it was queued.
 */
package com.daltenix.eyeEar.helpers.task

data class MluoTimedPendingAudioFrame(
    val frame: MluoPendingAudioFrame,
    val createdAtMs: Long
)
