/*
 * Maps one frame to an outcome. A non-final empty frame is skipped, and other non-final frames
 * emit the snapshot. A final frame emits the snapshot if it is not blank, otherwise it gives
 * EmptyFinal.
 */
@file:JvmName("MltLlmRequesterKt")

package com.pritezo.aikit.mltcloud.internal

internal fun resolveMltLlmAnswerOutcome(
    snapshot: String,
    deltaIsEmpty: Boolean,
    ended: Boolean,
): MltLlmAnswerOutcome = when {
    !ended && deltaIsEmpty -> MltLlmAnswerOutcome.Skip
    !ended -> MltLlmAnswerOutcome.Delta(text = snapshot, isEnd = false)
    snapshot.isNotBlank() -> MltLlmAnswerOutcome.Delta(text = snapshot, isEnd = true)
    else -> MltLlmAnswerOutcome.EmptyFinal
}
