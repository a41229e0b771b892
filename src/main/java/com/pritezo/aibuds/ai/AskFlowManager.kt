/*
 * Runs one question-and-answer round for the watch's ask scene. Recorded audio goes through ASR,
 * the growing question text is pushed to the watch, the final question is sent, and a device
 * message of type 601 then starts a streamed answer that is spoken with TTS. Each stage is an Rx
 * chain observed on the main thread and held in `disposables`, so resetInternal cancels all
 * pending work at once and returns the fields to idle. Callbacks check `running`, so results that
 * arrive after a reset are dropped. Error reports go into `terminalSends` so the reset that
 * usually follows them does not cancel them.
 */
package com.pritezo.aibuds.ai

import android.content.Context

import com.pritezo.aibuds.Utils
import com.pritezo.aibuds.compat.AiKitManager
import com.pritezo.aibuds.earphone.AiAudioSourceWearKit
import com.pritezo.aikit.mltcloud.MltCloudKit
import com.pritezo.aikit.model.AiAsrParams
import com.pritezo.aikit.model.AiAsrResult
import com.pritezo.aikit.model.AiTextResult
import com.pritezo.aikit.model.AiTtsResult
import com.pritezo.aikit.player.AiChatTtsPlayer
import com.pritezo.aikit.player.TtsAudioPlayer
import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiError
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiMessage
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.apis.model.speech.WKTranslatePlayerState

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import timber.log.Timber

/**
 * 提问场景 (Scene.ASK):
 * 手表录音 -> ASR -> 问题文本实时回传手表 -> 等设备 601 确认 -> 生成回答并回传 -> TTS 播报 -> 结束本轮。
 *
 * 与 chat/record 场景用 AiKitManager.isOtherAiFlowBusy 互斥。
 */
class AskFlowManager(
    private val context: Context,
    private val wearKit: WKWearKit,
    private val aiKitManager: AiKitManager
) {
    companion object {
        private const val TAG = "AskFlowManager"
        /**
         * All values are seconds. The round limit runs from session start and covers every stage.
         * The TTS limit bounds the wait for each next synthesized chunk.
         */
        private const val ROUND_TIMEOUT_SECONDS = 300L
        private const val TTS_STREAM_TIMEOUT_SECONDS = 60L
        private const val GENERATE_ANSWER_TIMEOUT_SECONDS = 15L
        private const val PLAYBACK_COMPLETE_TIMEOUT_SECONDS = 120L
    }

    /**
     * Holds everything that belongs to the current round, including timers and outgoing text
     * sends.
     */
    private val disposables = CompositeDisposable()
    /**
     * Cleared only by release, so an error sent just before resetInternal still reaches the watch.
     */
    private val terminalSends = CompositeDisposable()

    @Volatile
    private var running = false
    private var audioSource: AiAudioSourceWearKit? = null
    /**
     * A fresh accumulator is created on every reset, so question text never carries over between
     * rounds.
     */
    private var accumulator = AskQuestionAccumulator()

    /** 回答文本生成中 */
    private var answering = false
    /**
     * True only from the final question send until a 601 message arrives or the 15 s timer fires.
     * This stops a repeated 601 from starting a second answer.
     */
    private var awaitingGenerateAnswer = false
    private var finalQuestion: String? = null

    /** TTS 播放中 */
    @Volatile
    private var ttsPlaying = false

    val isRunning: Boolean get() = running

    /**
     * A new session while a round is active replaces that round instead of being rejected. Each
     * rejection below releases the pending ASK session and reports an error to the watch.
     */
    fun onDeviceAskSession() {
        if (running) {
            resetInternal()
        }
        aiKitManager.resolveStaleRecordSession("onDeviceAskSession")
        val rejectBusy = DeviceTranslateBusy.rejectOccupant(
            askRunning = false,
            dialRunning = aiKitManager.dialFlowManager.isRunning,
            fileAsrRunning = aiKitManager.isFileAsrRunning()
        )
        if (rejectBusy != null) {
            Timber.tag(TAG).w("ask rejected, file asr/translate/dial running")
            rejectPendingSession(WKSpeechAiError.OTHERS)
            return
        }
        if (aiKitManager.translateFlowManager.isRunning) {
            Timber.tag(TAG).w("ask rejected, file asr/translate/dial running")
            rejectPendingSession(WKSpeechAiError.OTHERS)
            return
        }
        // This runs before the auth check, so app audio is preempted even when the session is then
        // rejected with AUTH.
        aiKitManager.preemptAppAudioForDeviceScene("onDeviceAskSession")
        val aiKit = aiKitManager.aiKit
        // Any authState other than 3 counts as not ready.
        if (aiKit == null || aiKitManager.authState != 3) {
            Timber.tag(TAG).w("ask rejected, ai service not ready")
            rejectPendingSession(WKSpeechAiError.AUTH)
            return
        }
        if (aiKitManager.isOtherAiFlowBusy()) {
            Timber.tag(TAG).w("ask rejected, chat/record running")
            rejectPendingSession(WKSpeechAiError.OTHERS)
            return
        }
        // Set before the ASR subscription so that its first callbacks pass the `running` gate.
        running = true
        BajiAiLog.i("ask_asr", "action=start scene=ASK")
        val source = AiAudioSourceWearKit(context, wearKit, targetScenes = setOf(WKSpeechSession.Scene.ASK))
        audioSource = source
        // Only OriginalText results are forwarded. Stream completion produces the final question,
        // and a stream error ends the round with UNRECOGNIZED.
        disposables += aiKit.audio.asr(source, AiAsrParams(Utils.chatLanguage, null, false, false))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result is AiAsrResult.OriginalText) {
                    onQuestionText(result)
                }
            }, { throwable ->
                Timber.tag(TAG).w(throwable, "ask asr failed")
                BajiAiLog.w("ask_asr", "action=fail reason=${throwable.message}")
                sendAskError(WKSpeechAiError.UNRECOGNIZED)
                resetInternal()
            }, {
                onAsrCompleted()
            })
        // Because this timer sits in `disposables`, any reset cancels it. It fires only for a
        // round still open after 300 s.
        disposables += Completable.timer(ROUND_TIMEOUT_SECONDS, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .subscribe {
                if (running) {
                    Timber.tag(TAG).w("ask round watchdog fired")
                    sendAskError(WKSpeechAiError.OTHERS)
                    resetInternal()
                }
            }
    }

    /** ASR 流式文本 -> 本地累积后实时发给手表 (非最终问题) */
    private fun onQuestionText(result: AiAsrResult.OriginalText) {
        if (!running) return
        // For example, index 0 "What is" then index 1 " the time" yields "What is the time". A
        // repeated index replaces its earlier text. These sends are flagged as not final.
        val question = accumulator.accept(result.index, result.text)
        sendCompletable(
            wearKit.speechAiAbility.ask.sendTextQuestion(question, false),
            "question"
        )
    }

    /** ASR 完成 -> 最终问题 = 本地累积原文 -> 发最终问题 -> 等设备 601 确认生成回答 */
    private fun onAsrCompleted() {
        if (!running) return
        // If every fragment was empty, or none arrived, the round ends with UNRECOGNIZED and no
        // answer is generated.
        val question = accumulator.snapshot()
        if (question.isBlank()) {
            Timber.tag(TAG).i("ask asr empty result")
            sendAskError(WKSpeechAiError.UNRECOGNIZED)
            resetInternal()
            return
        }
        finalQuestion = question
        // Set before the send so that a quick 601 reply is accepted.
        awaitingGenerateAnswer = true
        sendCompletable(
            wearKit.speechAiAbility.ask.sendTextQuestion(question, true),
            "final question"
        )
        disposables += Completable.timer(GENERATE_ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .subscribe {
                if (awaitingGenerateAnswer && running) {
                    Timber.tag(TAG).w("ask generate-answer confirm timeout")
                    sendAskError(WKSpeechAiError.OTHERS)
                    resetInternal()
                }
            }
    }

    fun onAskMessage(message: WKSpeechAiMessage) {
        when (message.type) {
            302 -> {
                val status = message.data as? WKTranslatePlayerState ?: return
                // A device STOP or PAUSE ends the round only while TTS is playing. Detaching the
                // listener before stop keeps a completion callback from reaching finishRound, and
                // clearing ttsPlaying keeps resetInternal from stopping the player a second time.
                if (running && ttsPlaying && (status == WKTranslatePlayerState.STOP || status == WKTranslatePlayerState.PAUSE)) {
                    Timber.tag(TAG).i("ask tts stop by device: %s", status.name)
                    val player = TtsAudioPlayer.getTtsChatPlayer(context)
                    player.setListener(null)
                    player.stop()
                    ttsPlaying = false
                    resetInternal()
                } else {
                    Timber.tag(TAG).d("ask player state ignored: %s", status.name)
                }
            }
            601 -> {
                if (!running || !awaitingGenerateAnswer) return
                awaitingGenerateAnswer = false
                startAnswer()
            }
            602 -> {
                // Needs no active round. The model name is applied only when the kit is an
                // MltCloudKit, and is otherwise ignored.
                val model = message.data as? String ?: return
                Timber.tag(TAG).i("ask switch model: %s", model)
                (aiKitManager.aiKit as? MltCloudKit)?.setChatModelType(model)
            }
        }
    }

    /** 生成回答, 流式发给手表, 完成后 TTS 播报 */
    private fun startAnswer() {
        val aiKit = aiKitManager.aiKit
        if (aiKit == null) {
            sendAskError(WKSpeechAiError.OTHERS)
            resetInternal()
            return
        }
        val question = finalQuestion ?: return
        answering = true
        // Each emission overwrites this value, so the text of the last emission is what gets
        // spoken.
        var answerText = ""
        disposables += aiKit.text.answer(question, Utils.chatLanguage)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result: AiTextResult ->
                if (!running) return@subscribe
                answerText = result.text
                sendCompletable(
                    wearKit.speechAiAbility.ask.sendTextAnswer(result.text, result.isComplete),
                    "answer"
                )
            }, { throwable ->
                Timber.tag(TAG).w(throwable, "ask answer failed")
                // UnsupportedOperationException maps to UN_SUPPORT, and every other failure maps
                // to NETWORK.
                val error = if (throwable is UnsupportedOperationException) {
                    WKSpeechAiError.UN_SUPPORT
                } else {
                    WKSpeechAiError.NETWORK
                }
                sendAskError(error)
                resetInternal()
            }, {
                answering = false
                // This callback does not check `running`, so playAnswerTts performs that check.
                playAnswerTts(answerText)
            })
    }

    /** TTS 流式合成并播放, 播放完成后结束本轮 */
    private fun playAnswerTts(answerText: String) {
        if (!running) return
        val aiKit = aiKitManager.aiKit
        // With a blank answer the round ends normally, without audio.
        if (aiKit == null || answerText.isBlank()) {
            finishRound()
            return
        }
        val player = TtsAudioPlayer.getTtsChatPlayer(context)
        player.setListener(object : AiChatTtsPlayer.Listener {
            override fun onPlaybackComplete() {
                // The callback is posted to the main thread so that finishRound runs on the same
                // thread as the Rx stages.
                AndroidSchedulers.mainThread().scheduleDirect { finishRound() }
            }
        })
        // Set before synthesis starts, so a device STOP or PAUSE can interrupt the round while
        // chunks are still arriving.
        ttsPlaying = true
        player.start()
        // The timeout runs upstream of observeOn, so a stalled stream errors into the handler
        // below, which stops the player and ends the round.
        disposables += aiKit.text.tts(answerText, Utils.chatLanguage, null)
            .timeout(TTS_STREAM_TIMEOUT_SECONDS, TimeUnit.SECONDS, Schedulers.io())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result: AiTtsResult ->
                if (result.bytes.isNotEmpty()) {
                    player.sendData(result.bytes)
                }
            }, { throwable ->
                Timber.tag(TAG).w(throwable, "ask tts failed")
                player.stop()
                finishRound()
            }, {
                // Marks the end of the input. The round then waits for onPlaybackComplete, with
                // the watchdog as a fallback.
                player.sendFinish()
                // PlaybackComplete 回调为正常路径；超时兜底防止丢失回调后一轮永久挂起。
                schedulePlaybackWatchdog()
            })
    }

    /**
     * PlaybackComplete 回调迟迟不来时, 超时后停止播放并收尾本轮。
     */
    private fun schedulePlaybackWatchdog() {
        disposables += Completable.timer(PLAYBACK_COMPLETE_TIMEOUT_SECONDS, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .subscribe {
                // finishRound and resetInternal both clear ttsPlaying, so a round that has already
                // ended is not stopped again.
                if (ttsPlaying) {
                    Timber.tag(TAG).w("ask tts playback watchdog fired")
                    TtsAudioPlayer.getTtsChatPlayer(context).stop()
                    finishRound()
                }
            }
    }

    private fun finishRound() {
        // On normal completion the listener is only detached, not stopped. Because ttsPlaying is
        // cleared first, resetInternal leaves the player alone.
        if (ttsPlaying) {
            TtsAudioPlayer.getTtsChatPlayer(context).setListener(null)
            ttsPlaying = false
        }
        resetInternal()
    }

    /** 场景退出: 停录音 + 停 tts */
    fun onSceneExit() {
        Timber.tag(TAG).i("ask scene exit, running=%s", running)
        resetInternal()
    }

    /**
     * Unlike onSceneExit, this also cancels error sends still in flight, so it belongs at the
     * point where the manager is discarded.
     */
    fun release() {
        resetInternal()
        terminalSends.clear()
    }

    private fun resetInternal() {
        // Clearing first cancels pending timers and streams, so none of them can fire into the
        // half-reset state. The whole method is safe to call when already idle.
        disposables.clear()
        audioSource?.stop()
        audioSource = null
        if (ttsPlaying) {
            val player = TtsAudioPlayer.getTtsChatPlayer(context)
            player.setListener(null)
            player.stop()
            ttsPlaying = false
        }
        running = false
        answering = false
        awaitingGenerateAnswer = false
        finalQuestion = null
        accumulator = AskQuestionAccumulator()
    }

    private fun rejectPendingSession(error: WKSpeechAiError) {
        // Releases the pending session with reason UNKNOWN only when one is pending for the ASK
        // scene. The error is sent in every case.
        if (SpeechSessionStore.hasPending(setOf(WKSpeechSession.Scene.ASK))) {
            SpeechSessionStore.releasePending(WKSpeechSession.Reason.UNKNOWN)
        }
        sendTerminal(wearKit.speechAiAbility.ask.sendError(error, ""), "reject error")
    }

    private fun sendAskError(error: WKSpeechAiError) {
        sendTerminal(wearKit.speechAiAbility.ask.sendError(error, ""), "ask error")
    }

    private fun sendCompletable(completable: Completable, label: String) {
        // These sends belong to the round and are cancelled with it. Failures are only logged.
        disposables += completable.subscribe({}, { throwable ->
            Timber.tag(TAG).w(throwable, "ask send %s failed", label)
        })
    }

    private fun sendTerminal(completable: Completable, label: String) {
        terminalSends += completable.subscribe({}, { throwable ->
            Timber.tag(TAG).w(throwable, "ask send %s failed", label)
        })
    }
}
