/*
 * Runs one device-triggered speech translation round: it refuses when another AI flow is busy or
 * the service is not ready, streams TRANSLATE-scene audio into the AI kit's ASR, and pushes merged
 * partial source and target text to the device. When ASR completes it sends final text, and if TTS
 * PCM arrived it starts playback and tells the device TTS is ready. The running and playbackActive
 * flags gate every callback, and resetInternal tears down the audio source, player, accumulators
 * and all subscriptions in disposables, while final sends live in terminalSends so a reset does
 * not cancel them. Two 300-second watchdogs bound the round and the playback.
 */
package com.pritezo.aibuds.ai

import android.content.Context

import com.pritezo.aibuds.compat.AiKitManager
import com.pritezo.aibuds.earphone.AiAudioSourceWearKit
import com.pritezo.aikit.model.AiAsrParams
import com.pritezo.aikit.model.AiAsrResult
import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.apis.model.speech.WKTranslatePlayerState

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import timber.log.Timber

class TranslateFlowManager(
    private val context: Context,
    private val wearKit: WKWearKit,
    private val aiKitManager: AiKitManager,
) {

    companion object {
        private const val TAG = "TranslateFlowManager"
        private const val ROUND_TIMEOUT_SECONDS = 300L
        private const val PLAYBACK_TIMEOUT_SECONDS = 300L
    }

    /**
     * Holds ASR, watchdog and partial-send subscriptions; every reset clears it, which also
     * cancels sends still in flight.
     */
    private val disposables = CompositeDisposable()

    /** 终态 send（最终快照、TTS ready），不随 resetInternal 清除 */
    private val terminalSends = CompositeDisposable()

    /**
     * Set only once all checks pass and ASR is about to start; cleared when the round completes or
     * on any reset. Volatile so isRunning sees the latest value from other threads.
     */
    @Volatile
    private var running = false
    /**
     * True from the start of TTS playback until the next reset; onPlayerState ignores device
     * commands while it is false.
     */
    @Volatile
    private var playbackActive = false

    val isRunning: Boolean get() = running
    val isPlaybackActive: Boolean get() = playbackActive

    private var audioSource: AiAudioSourceWearKit? = null
    private var player: TranslateTtsPlayer? = null
    /**
     * Merge indexed partial results, and accept returns the merged text that is sent on; each
     * reset replaces them so a new round starts empty.
     */
    private var sourceAccumulator = AskQuestionAccumulator()
    private var targetAccumulator = AskQuestionAccumulator()

    /**
     * A leftover round or playback is torn down first so the new session starts from clean state.
     */
    fun onDeviceTranslateSession() {
        if (running || playbackActive) {
            resetInternal()
        }
        // 先清理残留的录音 session
        aiKitManager.resolveStaleRecordSession("onDeviceTranslateSession")
        // 对话/生图/文件转写进行中则拒绝
        val occupant = DeviceTranslateBusy.rejectOccupant(
            aiKitManager.askFlowManager.isRunning,
            aiKitManager.dialFlowManager.isRunning,
            aiKitManager.isFileAsrRunning(),
        )
        // Rejection releases a pending TRANSLATE session, if one is held, and returns without
        // setting running.
        if (occupant != null) {
            Timber.tag(TAG).w("translate rejected, other ai flow running occupant=%s", occupant)
            rejectPendingSession()
            return
        }
        // 抢占 App 侧音频，由设备场景接管麦克风
        aiKitManager.preemptAppAudioForDeviceScene("onDeviceTranslateSession")
        val aiKit = aiKitManager.aiKit
        // 认证状态 3 之外视为服务未就绪
        if (aiKit == null || aiKitManager.authState != 3) {
            Timber.tag(TAG).w("translate rejected, ai service not ready")
            rejectPendingSession()
            return
        }
        // A null device language falls back to the system-locale default inside
        // resolveTranslateLocales.
        val pair = resolveTranslateLocales(wearKit.speechAiAbility.translate.lang)
        Timber.tag(TAG).i("translate start source=%s target=%s", pair.source, pair.target)
        // Must be set before subscribing, since onAsrResult and onRoundCompleted drop every
        // callback while it is false.
        running = true
        BajiAiLog.i("translate_asr", "action=start scene=TRANSLATE source=${pair.source} target=${pair.target}")
        val source = AiAudioSourceWearKit(
            context,
            wearKit,
            targetScenes = setOf(WKSpeechSession.Scene.TRANSLATE),
        )
        audioSource = source
        player = TranslateTtsPlayer {
            AndroidSchedulers.mainThread().scheduleDirect {
                Timber.tag(TAG).i("translate tts playback complete")
            }
        }
        // ASR runs on the io scheduler and results come back on the main thread, so accumulators
        // and flags are touched from one thread. An error sends the gathered text as final and
        // resets; completion finalises the round.
        disposables.add(
            aiKit.audio.asr(source, AiAsrParams(pair.source, pair.target, originalFileRequired = false, translateTtsRequired = true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result -> onAsrResult(result) },
                    { e ->
                        Timber.tag(TAG).w(e, "translate asr failed")
                        BajiAiLog.w("translate_asr", "action=fail reason=${e.message}")
                        sendAbortSnapshots()
                        resetInternal()
                    },
                    { onRoundCompleted() },
                ),
        )
        // Round watchdog: if the round is still running after 300 seconds, partial text is sent as
        // final and everything is reset. It sits in disposables, so any reset cancels it.
        disposables.add(
            Completable.timer(ROUND_TIMEOUT_SECONDS, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    if (running) {
                        Timber.tag(TAG).w("translate round watchdog fired")
                        sendAbortSnapshots()
                        resetInternal()
                    }
                },
        )
    }

    private fun onAsrResult(result: AiAsrResult) {
        // Results that arrive after a reset or after the round completed are ignored.
        if (!running) {
            return
        }
        when (result) {
            is AiAsrResult.OriginalText -> {
                val merged = sourceAccumulator.accept(result.index, result.text)
                // Partials go out with the final flag false, carrying the accumulator's merged
                // text rather than the raw fragment.
                sendCompletable(
                    wearKit.speechAiAbility.translate.sendTextSource(merged, false),
                    "source",
                )
            }
            is AiAsrResult.TranslateText -> {
                val merged = targetAccumulator.accept(result.index, result.text)
                sendCompletable(
                    wearKit.speechAiAbility.translate.sendTextTarget(merged, false),
                    "target",
                )
            }
            is AiAsrResult.TranslateTts -> {
                // Empty TTS chunks are skipped; the player is only started later in
                // onRoundCompleted.
                if (result.bytes.isNotEmpty()) {
                    player?.appendPcm(result.bytes)
                }
            }
            else -> Unit
        }
    }

    private fun onRoundCompleted() {
        if (!running) {
            return
        }
        val sourceSnapshot = sourceAccumulator.snapshot()
        val targetSnapshot = targetAccumulator.snapshot()
        Timber.tag(TAG).i(
            "translate round completed sourceLen=%d targetLen=%d hasAudio=%s",
            sourceSnapshot.length,
            targetSnapshot.length,
            player?.hasAudio(),
        )
        // A round with no recognised source text sends nothing and just resets.
        if (sourceSnapshot.isBlank()) {
            resetInternal()
            return
        }
        sendTerminal(
            wearKit.speechAiAbility.translate.sendTextSource(sourceSnapshot, true),
            "final source",
        )
        sendTerminal(
            wearKit.speechAiAbility.translate.sendTextTarget(targetSnapshot, true),
            "final target",
        )
        val finishedPlayer = player
        // running is cleared without a reset, so late ASR callbacks and the round watchdog become
        // no-ops while the player stays available for device commands.
        running = false
        if (finishedPlayer != null && finishedPlayer.hasAudio()) {
            playbackActive = true
            finishedPlayer.play()
            sendTerminal(wearKit.speechAiAbility.translate.sendTtsReady(), "tts ready")
            schedulePlaybackWatchdog()
        } else {
            Timber.tag(TAG).i("translate round no tts audio, reset")
            resetInternal()
        }
    }

    /**
     * playbackActive is cleared only by resetInternal, so this timer, onSceneExit, release or a
     * new session is what ends the playback state.
     */
    private fun schedulePlaybackWatchdog() {
        disposables.add(
            Completable.timer(PLAYBACK_TIMEOUT_SECONDS, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    if (playbackActive) {
                        Timber.tag(TAG).w("translate playback watchdog fired")
                        resetInternal()
                    }
                },
        )
    }

    /**
     * Sends partial text as final when a round aborts; if no source text was recognised nothing is
     * sent, even when target text exists.
     */
    private fun sendAbortSnapshots() {
        val sourceSnapshot = sourceAccumulator.snapshot()
        if (sourceSnapshot.isBlank()) {
            return
        }
        sendTerminal(
            wearKit.speechAiAbility.translate.sendTextSource(sourceSnapshot, true),
            "abort source",
        )
        sendTerminal(
            wearKit.speechAiAbility.translate.sendTextTarget(targetAccumulator.snapshot(), true),
            "abort target",
        )
    }

    fun onPlayerState(state: WKTranslatePlayerState) {
        val active = playbackActive
        val currentPlayer = player
        // Device commands apply only while playback is active and a player exists; START calls
        // play() again on the same player.
        if (!active || currentPlayer == null) {
            Timber.tag(TAG).d("translate player state ignored: %s", state.name)
            return
        }
        Timber.tag(TAG).i("translate player state: %s", state.name)
        when (state) {
            WKTranslatePlayerState.START -> currentPlayer.play()
            WKTranslatePlayerState.PAUSE -> currentPlayer.pause()
            WKTranslatePlayerState.RESUME -> currentPlayer.resume()
            WKTranslatePlayerState.STOP -> currentPlayer.stop()
        }
    }

    fun onSceneExit() {
        Timber.tag(TAG).i("translate scene exit, running=%s playback=%s", running, playbackActive)
        resetInternal()
    }

    fun release() {
        // Unlike onSceneExit, release also cancels final sends still held in terminalSends.
        resetInternal()
        terminalSends.clear()
    }

    private fun resetInternal() {
        // Clearing disposables first cancels ASR and both watchdogs before the source and player
        // are stopped; terminalSends is left alone so final text can still reach the device.
        disposables.clear()
        audioSource?.stop()
        audioSource = null
        player?.release()
        player = null
        running = false
        playbackActive = false
        sourceAccumulator = AskQuestionAccumulator()
        targetAccumulator = AskQuestionAccumulator()
    }

    private fun rejectPendingSession() {
        // Releases only a live TRANSLATE session; a pending session of another scene is left for
        // its own flow.
        if (SpeechSessionStore.hasPending(setOf(WKSpeechSession.Scene.TRANSLATE))) {
            SpeechSessionStore.releasePending(WKSpeechSession.Reason.UNKNOWN)
        }
    }

    private fun sendCompletable(completable: Completable, label: String) {
        // Partial sends are tracked in disposables, so a reset cancels any still in flight;
        // failures are only logged.
        disposables.add(
            completable.subscribe(
                {},
                { e ->
                    Timber.tag(TAG).w(e, "translate send %s failed", label)
                },
            ),
        )
    }

    /** 终态 send 放在独立的 Disposable 池，不随 resetInternal 取消；失败时记录日志。 */
    private fun sendTerminal(completable: Completable, label: String) {
        terminalSends.add(
            completable.subscribe(
                {},
                { e ->
                    Timber.tag(TAG).w(e, "translate send %s failed", label)
                },
            ),
        )
    }
}
