/*
 * Runs at most one TTS reply at a time. expect arms a request id, play subscribes to the reply
 * stream once for that id, and complete or cancel reset the shared state. Each stream callback
 * checks that its own SerialDisposable is still the current subscription, so events from a
 * replaced or disposed stream are dropped. All state is guarded by the instance lock, including
 * inside the Rx callbacks.
 */
package com.pritezo.aikit.eyeear.internal

import com.pritezo.aikit.model.AiTtsResult
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.SerialDisposable
import java.util.concurrent.TimeUnit

/**
 * Plays one TTS reply stream for the expected request id, ignoring callbacks from
 * subscriptions that have since been replaced or cancelled.
 */
internal class EyeEarIntentReplyPlayer(
    private val onBegin: () -> Unit,
    private val start: () -> Unit,
    private val write: (ByteArray) -> Unit,
    private val finish: () -> Unit,
    private val stop: () -> Unit,
    private val onComplete: () -> Unit,
    private val onError: (Throwable) -> Unit,
    private val timeoutSeconds: Long = 15,
) {
    private var requestId: String? = null
    private var submitted = false
    /**
     * Set by the first non-empty chunk. It records that start was called, so stop or finish must
     * follow.
     */
    private var hasAudio = false
    private var subscription: SerialDisposable? = null

    @Synchronized
    fun isPlayingReply() = submitted

    @Synchronized
    fun expect(id: String) {
        // Cancelling first drops any earlier reply and stops its audio if output had started.
        cancel()
        requestId = id
    }

    @Synchronized
    fun play(id: String, source: () -> Observable<AiTtsResult>): Boolean {
        // An unexpected id or a second play for the same id returns false, so the source is never
        // subscribed twice.
        if (requestId != id || submitted) return false
        submitted = true
        onBegin()
        val owned = SerialDisposable()
        subscription = owned
        // defer delays calling source until subscription. timeout errors the stream if no item
        // arrives within timeoutSeconds of subscribing or of the previous item.
        owned.set(Observable.defer { source() }.timeout(timeoutSeconds, TimeUnit.SECONDS).subscribe(
            { result ->
                synchronized(this) {
                    if (subscription !== owned) return@synchronized
                    val bytes = result.bytes
                    if (bytes.isNotEmpty()) {
                        if (!hasAudio) {
                            hasAudio = true
                            start()
                        }
                        write(bytes)
                    }
                }
            },
            { error ->
                synchronized(this) {
                    if (subscription !== owned) return@synchronized
                    onError(error)
                    // onError runs before stop, then complete resets state and fires onComplete.
                    if (hasAudio) {
                        stop()
                    }
                    complete()
                }
            },
            {
                synchronized(this) {
                    if (subscription !== owned) return@synchronized
                    // With audio, only finish is called and the player stays submitted until
                    // complete is called. With no audio, it completes at once.
                    if (hasAudio) {
                        finish()
                    } else {
                        complete()
                    }
                }
            },
        ))
        return true
    }

    @Synchronized
    fun complete(): Boolean {
        // Returning false when nothing was submitted keeps onComplete to one call per played
        // reply.
        if (!submitted) return false
        requestId = null
        submitted = false
        hasAudio = false
        val previous = subscription
        subscription = null
        previous?.dispose()
        onComplete()
        return true
    }

    @Synchronized
    fun cancel() {
        val hadAudio = hasAudio
        requestId = null
        submitted = false
        hasAudio = false
        val previous = subscription
        subscription = null
        previous?.dispose()
        // stop runs only if audio had started, and cancel never calls onComplete.
        if (!hadAudio) return
        stop()
    }
}
