/*
 * Routes each result from an AI chat session to the earphone, the Flutter side and the turn gate,
 * with one branch per AiChatResult type. Text, intent and playback-end results first consult the
 * optional intent-end timer. The timer's scheduled state, read before and after that call, decides
 * whether the turn gate hears about ASR finals, answer chunks or playback end, and each gate
 * decision goes to applyGate with a reason label. The shared photoUnderstandInFlight ref is set by
 * a photo.understand intent and cleared by a delivered photo or a failed photo command, so
 * playback end can report whether a photo answer is still pending.
 */
package com.pritezo.aibuds

import android.os.Handler
import android.os.SystemClock
import com.pritezo.aibuds.ai.AiChatIntentEndTimer
import com.pritezo.aibuds.ai.AiChatTurnGate
import com.pritezo.aibuds.compat.setAIChatState
import com.pritezo.aibuds.earphone.IntentCommand
import com.pritezo.aibuds.model.AIChatModel
import com.pritezo.aikit.eyeear.EyeEarKit
import com.pritezo.aikit.model.AiChatResult
import io.reactivex.rxjava3.disposables.SerialDisposable
import io.reactivex.rxjava3.functions.Consumer
import kotlin.jvm.internal.Ref
import timber.log.Timber

/**
 * Built for one chat session: sessionId is stamped on every AIChatModel sent to Flutter, and
 * startedAt must come from SystemClock.elapsedRealtime because the OnChat branch subtracts it from
 * that clock.
 */
internal class AiChatResultConsumer(
    private val traceId: String,
    private val startedAt: Long,
    private val timer: AiChatIntentEndTimer?,
    private val continuousChat: Boolean,
    private val turnGate: AiChatTurnGate,
    private val singleRoundAnswerTimeout: SingleRoundAnswerTimeoutRunnable,
    private val sessionId: String,
    private val channel: StarBurstChannel,
    private val photoUnderstandInFlight: Ref.BooleanRef,
    private val isEyeEar: Boolean,
    private val singleRoundHandler: Handler,
    private val finishSingleRound: () -> Unit,
    private val serviceSubscription: SerialDisposable,
) : Consumer<AiChatResult> {
    override fun accept(it: AiChatResult) {
        when (it) {
            is AiChatResult.OnText -> {
                // Snapshot taken before the timer sees this text, so the check below can tell
                // whether this very result ended a pending schedule.
                val wasScheduled = timer?.isScheduled == true
                // ASR text is only reported to the timer and never counts as a deliverable answer;
                // answer text asks the timer, and with no timer it is deliverable (timer null,
                // isAsr false gives shouldDeliver true).
                val shouldDeliver = if (it.isAsr) {
                    timer?.onUserText(it.dialogId, it.text)
                    false
                } else {
                    timer?.onAnswer(it.dialogId, it.text) ?: true
                }
                // True only when a schedule was pending and this text left none, which is logged
                // as a cancel with asr or answer as the reason.
                if (wasScheduled && timer?.isScheduled == false) {
                    // In continuous chat, user speech that interrupts a pending intent end is
                    // handed to the gate as a finished playback with no photo pending.
                    if (it.isAsr && continuousChat) {
                        applyGate(
                            traceId,
                            singleRoundHandler,
                            finishSingleRound,
                            turnGate.onTtsPlayComplete(photoUnderstandInFlight = false),
                            "intent_interrupted_by_asr",
                            singleRoundAnswerTimeout,
                        )
                    }
                    Timber.tag("AIChatIntentEnd").i(
                        "sessionId=$sessionId stage=cancel reason=${if (it.isAsr) "asr" else "answer"}",
                    )
                }
                // A completed ASR utterance drives the gate only while no intent end is scheduled;
                // a null timer also passes, since null != true.
                if (it.isAsr && it.isComplete && timer?.isScheduled != true) {
                    applyGate(
                        traceId,
                        singleRoundHandler,
                        finishSingleRound,
                        turnGate.onAsrFinal(),
                        "asr_final dialogId=${it.dialogId}",
                        singleRoundAnswerTimeout,
                    )
                }
                // Answer chunks reach the gate when nothing was scheduled before this text or the
                // timer allowed delivery; wasScheduled true with onAnswer false skips the gate,
                // yet the text is still forwarded to the device and Flutter below.
                if (!it.isAsr && (!wasScheduled || shouldDeliver)) {
                    applyGate(
                        traceId,
                        singleRoundHandler,
                        finishSingleRound,
                        turnGate.onAnswerChunk(),
                        "answer_chunk",
                        singleRoundAnswerTimeout,
                    )
                }
                // A null text goes to the device as an empty string, while the JSON model keeps it
                // null.
                DeviceManager.sendAIChatText(it.dialogId, it.isAsr, it.text ?: "", it.isComplete)
                val model = if (it.isAsr) {
                    AIChatModel(dialogId = it.dialogId, question = it.text, isFinish = it.isComplete, sessionId = sessionId)
                } else {
                    AIChatModel(dialogId = it.dialogId, answer = it.text, isFinish = it.isComplete, sessionId = sessionId)
                }
                MyApplication.aiVoiceChat?.success(channel.gson.toJson(model))
            }
            is AiChatResult.OnIntent -> {
                val wasScheduled = timer?.isScheduled == true
                // When a timer exists and rejects the intent, the result is dropped before any
                // log, flag or command; a null timer lets it through.
                if (timer?.onIntent(it.requestId, it.intent) == false) return
                if (wasScheduled) {
                    Timber.tag("AIChatIntentEnd").i("sessionId=$sessionId stage=cancel reason=new_intent")
                }
                if (it.intent == "photo.understand") {
                    photoUnderstandInFlight.element = true
                }
                val requestId = it.requestId
                // The trimmed form feeds the EyeEar reply check and the timer's canDeliver, while
                // the flag check above uses the raw string.
                val normalizedIntent = it.intent.trim()
                // For EyeEar intents the kit can reply to, the pending single-round answer timeout
                // is removed from the handler before the command runs.
                if (isEyeEar && EyeEarKit.supportsIntentReply(normalizedIntent)) {
                    singleRoundHandler.removeCallbacks(singleRoundAnswerTimeout)
                }
                // sessionId is passed only with a timer or on EyeEar, otherwise null. The first
                // lambda decides delivery: the timer decides if present; otherwise EyeEar needs
                // this session to still be the latest and the service subscription to be present
                // and not disposed, and any other case delivers.
                IntentCommand.handleCommand(
                    it,
                    sessionId.takeIf { timer != null || isEyeEar },
                    { model ->
                        timer?.canDeliver(requestId, normalizedIntent, channel.latestChatSessionId == sessionId, model.isSuccess)
                            ?: if (isEyeEar) {
                                // A null subscription makes this false, since null == false is
                                // false.
                                channel.latestChatSessionId == sessionId &&
                                    serviceSubscription.get()?.isDisposed == false
                            } else {
                                true
                            }
                    },
                ) { model ->
                    if (model.intentType == "photo.understand" && !model.isSuccess) {
                        // A failed photo command produces no photo, so the pending flag is cleared
                        // here instead of in the OnPhoto branch.
                        photoUnderstandInFlight.element = false
                    }
                }
            }
            is AiChatResult.OnPhoto -> {
                // Photos for a request the timer no longer treats as current, or for an EyeEar
                // session that is no longer the latest, are ignored without touching the flag.
                if (timer?.isCurrent(it.requestId) == false ||
                    (isEyeEar && channel.latestChatSessionId != sessionId)
                ) return
                photoUnderstandInFlight.element = false
                val filePath = it.filePath
                // A non-empty path is stored in the repository under the request id; a null or
                // empty path instead sends Flutter a finished photo.understand picture model built
                // from fixed positional values.
                if (!filePath.isNullOrEmpty()) {
                    MyApplication.abMateManager?.repository?.setGlassPicPath(it.requestId, filePath)
                } else {
                    val model = AIChatModel(
                        0,
                        null,
                        "picture",
                        true,
                        1,
                        false,
                        "photo.understand",
                        sessionId.takeIf { timer != null || isEyeEar },
                        it.requestId,
                    )
                    MyApplication.aiVoiceChat?.success(Utils.gson.toJson(model))
                }
            }
            is AiChatResult.OnChat -> {
                // Marks the local audio pipeline as ready, with elapsed time measured on the
                // elapsedRealtime clock from startedAt.
                Timber.tag("AIChatStartup").i(
                    "startupId=$traceId stage=local_audio_pipeline_ready result=success " +
                        "readySignal=on_chat nativeElapsedMs=${SystemClock.elapsedRealtime() - startedAt}",
                )
                MyApplication.abMateManager?.repository?.postAIChatState(2)
                setAIChatState(1)
            }
            is AiChatResult.OnTtsPlayComplete -> {
                // Flutter is told playback ended even when the gate step below is skipped.
                MyApplication.ttsPlayEnd?.success(true)
                if (timer?.isScheduled == true) return
                // Unlike the ASR-interrupt path, the real in-flight flag is passed, so the gate
                // sees whether a photo answer is still pending.
                applyGate(
                    traceId,
                    singleRoundHandler,
                    finishSingleRound,
                    turnGate.onTtsPlayComplete(photoUnderstandInFlight = photoUnderstandInFlight.element),
                    "stop_after_tts",
                    singleRoundAnswerTimeout,
                )
            }
        }
    }
}
