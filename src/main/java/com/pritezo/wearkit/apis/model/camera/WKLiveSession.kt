package com.pritezo.wearkit.apis.model.camera

import com.pritezo.wearkit.apis.model.speech.WKAudioFormat
import io.reactivex.rxjava3.core.Observable

/**
 * Video and audio arrive as separate observables, each item carrying its own millisecond ptsMs;
 * audio bytes follow audioFormat.
 */
interface WKLiveSession {
    /**
     * Whether the session is active.
     */
    val isActive: Boolean

    /**
     * The audio stream format.
     */
    val audioFormat: WKAudioFormat

    /**
     * Called subscribe to receive the live video stream.
     */
    fun video(): Observable<WKLiveVideoFrame>

    /**
     * Called subscribe to receive audio stream.
     */
    fun audio(): Observable<WKLiveAudioPacket>

    /**
     * Releases a live video stream.
     */
    fun release()
}
