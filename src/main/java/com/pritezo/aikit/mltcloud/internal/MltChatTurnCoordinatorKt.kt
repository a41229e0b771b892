/*
 * Holds two delays in milliseconds and a helper that emits playback completion, then schedules a
 * resume only if isInactive returns false.
 */
@file:JvmName("MltChatTurnCoordinatorKt")

package com.pritezo.aikit.mltcloud.internal

internal const val TTS_PLAYER_NON_ECHO_STOP_DELAY_MILLIS = 1_000L

internal const val NON_ECHO_PLAYBACK_RESUME_DELAY_MILLIS = 1_100L

internal inline fun emitPlaybackCompleteAndScheduleResumeIfActive(
    emitComplete: () -> Unit,
    isInactive: () -> Boolean,
    scheduleResume: () -> Unit,
) {
    emitComplete()
    if (!isInactive()) scheduleResume()
}
