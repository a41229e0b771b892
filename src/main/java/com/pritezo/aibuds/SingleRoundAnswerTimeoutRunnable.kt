/*
 * Runs when the answer wait queued by applyGate expires. The turn gate decides based on whether a
 * photo request is in flight, and applyGate applies that decision with this object as the
 * runnable, so a re-arm queues this same object again.
 */
package com.pritezo.aibuds

import android.os.Handler
import com.pritezo.aibuds.ai.AiChatTurnGate
import kotlin.jvm.internal.Ref

internal class SingleRoundAnswerTimeoutRunnable(
    private val turnGate: AiChatTurnGate,
    private val photoUnderstandInFlight: Ref.BooleanRef,
    private val traceId: String,
    private val singleRoundHandler: Handler,
    private val finishSingleRound: () -> Unit
) : Runnable {
    override fun run() {
        applyGate(
            traceId = traceId,
            singleRoundHandler = singleRoundHandler,
            finishSingleRound = finishSingleRound,
            gate = turnGate.onAnswerTimeout(photoUnderstandInFlight.element),
            reason = "no_answer_timeout",
            runnable = this
        )
    }
}
