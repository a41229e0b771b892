/*
 * Stateless helpers for the channel's chat, record and file-recognition code; everything they act
 * on arrives as arguments or lambdas. applyGate maps each turn-gate action to a log line, to the
 * round's finish callback, or to removing and reposting the given Runnable on the given Handler
 * for a 10-second answer wait. Because it removes before it posts, at most one such wait is queued
 * for that Runnable.
 */
package com.pritezo.aibuds

import android.os.Handler
import com.pritezo.aibuds.ai.AiChatTurnGate
import com.pritezo.aibuds.model.AIRecordInfo
import timber.log.Timber

const val AI_FILE_ASR_ERROR_MESSAGE = "转录失败，请重试"
private const val SINGLE_ROUND_ANSWER_TIMEOUT_MS = 10_000L

fun aiFileAsrErrorMessage(error: Throwable): String {
    // A null or blank message falls back to the fixed error text, so the result is never blank.
    return error.message?.takeIf { it.isNotBlank() } ?: AI_FILE_ASR_ERROR_MESSAGE
}

fun parseAiChatPcmDebugEnabled(arguments: Any?): Boolean? {
    // Null means the arguments were not a map, or "enabled" was absent or not a Boolean; the
    // caller answers INVALID_ARGUMENT in that case.
    return (arguments as? Map<*, *>)?.get("enabled") as? Boolean
}

fun stopMultiAIChatSession(
    rejectPendingDeviceChat: () -> Unit,
    isPritezoKit: Boolean,
    finishPritezoInput: () -> Unit,
    disposeChat: () -> Unit
) {
    // The pending device chat is rejected in both cases. After that, input is only finished when
    // isPritezoKit is true, and the chat is disposed otherwise.
    rejectPendingDeviceChat()
    if (isPritezoKit) {
        finishPritezoInput()
    } else {
        disposeChat()
    }
}

fun buildAIRecordFileFinishInfo(
    filePath: String,
    recognizeLan: String,
    startTime: Long,
    fileType: Int
) = AIRecordInfo(
    isComplete = true,
    recognize = "",
    recognizeLan = recognizeLan,
    startTime = startTime,
    fileType = fileType,
    filePath = filePath,
    isFinish = true
)

/**
 * Applies a turn-gate decision of a chat round: mute/unmute logging, answer watchdog (re)arming or
 * finishing the round.
 */
internal fun applyGate(
    traceId: String,
    singleRoundHandler: Handler,
    finishSingleRound: () -> Unit,
    gate: AiChatTurnGate.Action,
    reason: String,
    runnable: Runnable,
) {
    when (gate) {
        AiChatTurnGate.Action.NONE -> {
        }

        AiChatTurnGate.Action.MUTE, AiChatTurnGate.Action.MUTE_WITH_TIMEOUT -> {
            Timber.tag("AIChatStartup").i(
                "startupId=$traceId stage=turn_gate result=muted reason=$reason timeout=${gate == AiChatTurnGate.Action.MUTE_WITH_TIMEOUT}"
            )
            // Plain MUTE only logs and leaves any queued wait alone; MUTE_WITH_TIMEOUT also
            // restarts the 10-second wait.
            if (gate == AiChatTurnGate.Action.MUTE_WITH_TIMEOUT) {
                singleRoundHandler.removeCallbacks(runnable)
                singleRoundHandler.postDelayed(runnable, SINGLE_ROUND_ANSWER_TIMEOUT_MS)
            }
        }

        AiChatTurnGate.Action.CANCEL_TIMEOUT -> {
            singleRoundHandler.removeCallbacks(runnable)
        }

        AiChatTurnGate.Action.REARM_TIMEOUT -> {
            singleRoundHandler.removeCallbacks(runnable)
            singleRoundHandler.postDelayed(runnable, SINGLE_ROUND_ANSWER_TIMEOUT_MS)
        }

        // Like REARM_TIMEOUT this removes an earlier post first.
        AiChatTurnGate.Action.WAIT_PHOTO -> {
            singleRoundHandler.removeCallbacks(runnable)
            singleRoundHandler.postDelayed(runnable, SINGLE_ROUND_ANSWER_TIMEOUT_MS)
        }

        AiChatTurnGate.Action.UNMUTE -> {
            singleRoundHandler.removeCallbacks(runnable)
            Timber.tag("AIChatStartup").i("startupId=$traceId stage=turn_gate result=unmuted reason=$reason")
        }

        AiChatTurnGate.Action.FINISH -> {
            Timber.tag("AIChatStartup").i("startupId=$traceId stage=single_round_finish result=$reason")
            finishSingleRound()
        }
    }
}
