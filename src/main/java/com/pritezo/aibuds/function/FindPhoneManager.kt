/*
 * Every start and stop runs on the main looper through handler, so player and the pending timed
 * stop are only touched on one thread, and calls from any thread take effect in order. The audio
 * route is switched to the phone speaker before the player starts. It is restored when the ring
 * stops or fails to start.
 */
package com.pritezo.aibuds.function

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import timber.log.Timber

/**
 * Rings the phone so that it can be found: the default ringtone, looped, on the phone's own
 * speaker ([FindPhoneAudioRouteController]) until [stop], or for the given time.
 */
class FindPhoneManager(context: Context) {
    private val context = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val routeController = FindPhoneAudioRouteController(AndroidFindPhoneAudioRoute(audioManager))
    private val stopRunnable = Runnable { stop() }
    private var player: MediaPlayer? = null

    /** Rings until [stop]. */
    fun start() = start(0)

    /** Rings for durationMs, or until [stop] when it is 0. A ring already going restarts its time. */
    fun start(durationMs: Long) {
        handler.post {
            // Cancels any pending timed stop so each call sets the time afresh; start(5000)
            // followed two seconds later by start(0) rings until stop.
            handler.removeCallbacks(stopRunnable)
            if (player == null) {
                // Falls back to the default alarm sound when no ringtone is set.
                val uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                routeController.switchToFindPhoneRoute()
                val mediaPlayer = MediaPlayer()
                player = runCatching {
                    mediaPlayer.apply {
                        setAudioAttributes(
                            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                        )
                        setDataSource(context, uri)
                        isLooping = true
                        prepare()
                        start()
                    }
                }.onFailure {
                    Timber.tag("FindPhoneManager").w(it, "ring failed")
                    mediaPlayer.release()
                }.getOrNull()
                // On failure the player has already been released and stays null, so the route
                // goes back and the next start tries again.
                if (player == null) routeController.restoreAfterFindPhone()
            }
            if (durationMs > 0) handler.postDelayed(stopRunnable, durationMs)
        }
    }

    fun stop() {
        handler.post {
            handler.removeCallbacks(stopRunnable)
            player?.let {
                runCatching { it.stop() }
                it.release()
                player = null
            }
            // Runs even when nothing was ringing.
            routeController.restoreAfterFindPhone()
        }
    }
}
