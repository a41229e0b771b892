/*
 * Turns media and sound commands into Android audio actions: playback and track changes are sent
 * as simulated media key presses through AudioManager, and volume steps go to adjustVolume with
 * the system volume UI shown. Silent mode is a pair of calls that share three fields:
 * enterSilentMode records the ringer mode and the earlier mute state of the ring and music
 * streams, and exitSilentMode uses them to undo only what it changed. exitSilentMode does nothing
 * unless an earlier enterSilentMode call actually muted, so the calls must come in that order.
 */
package com.pritezo.fitcloud.sdk.v2.features.builtin.media

import android.content.Context
import android.media.AudioManager
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.view.KeyEvent
import timber.log.Timber

internal class MediaKeyHelper(context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun togglePlayback(mediaController: MediaController?) {
        if (mediaController == null) {
            Timber.tag(TAG).i("controller is null")
            dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
            return
        }
        // A null playbackState gives a null state, which matches no branch and falls through to
        // the play/pause key.
        val state = mediaController.playbackState?.state
        Timber.tag(TAG).i("state is $state")
        // Buffering counts as playing, so the toggle pauses it instead of starting playback again.
        if (state == PlaybackState.STATE_PLAYING || state == PlaybackState.STATE_BUFFERING) {
            dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE)
        } else if (state == PlaybackState.STATE_PAUSED) {
            dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY)
        } else {
            // Other playback state (STATE_STOPPED, STATE_NONE, ...)
            // try simulate media key to play or pause.
            dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
    }

    fun skipToNext() {
        dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT)
    }

    fun skipToPrevious() {
        dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
    }

    fun decreaseVolume() {
        audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
    }

    fun increaseVolume() {
        audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
    }

    /**
     * Set only when enterSilentMode changes sound settings; a non-null value means exitSilentMode
     * has something to restore.
     */
    private var savedRingerMode: Int? = null
    private var ringMuted: Boolean = false
    private var musicMuted: Boolean = false

    /**
     * Mutes the ring and music streams and switches the ringer to vibrate,
     * remembering the previous ringer mode so it can be restored.
     */
    fun enterSilentMode() {
        val currentMode = audioManager.ringerMode
        Timber.tag(TAG).i("currentMode:%d", currentMode)

        if (currentMode == AudioManager.RINGER_MODE_SILENT) {
            // do nothing
        } else {
            val ringIsMute = audioManager.isStreamMute(AudioManager.STREAM_RING)
            val musicIsMute = audioManager.isStreamMute(AudioManager.STREAM_MUSIC)
            Timber.tag(TAG).i("ringIsMute:%b musicIsMute:%b", ringIsMute, musicIsMute)

            if (ringIsMute && musicIsMute && currentMode == AudioManager.RINGER_MODE_VIBRATE) {
                // already muted in vibrate mode
            } else {
                // Saving inside this branch keeps a second enter call from overwriting the first:
                // after muting, the mode is vibrate with both streams muted, so the check above
                // skips and the original mode stays saved.
                savedRingerMode = currentMode
                ringMuted = ringIsMute
                musicMuted = musicIsMute
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0)
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
                audioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE
            }
        }
    }

    fun exitSilentMode() {
        Timber.tag(TAG).i("exitSilentMode:$savedRingerMode ringIsMute:$ringMuted musicIsMute:$musicMuted")

        savedRingerMode?.let {
            // A stream that was already muted before entering silent mode stays muted, so only the
            // mutes added here are undone.
            if (!ringMuted) audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0)
            if (!musicMuted) audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
            // restore ringer mode
            audioManager.ringerMode = it
            // Clearing the saved mode makes a repeated exit call a no-op.
            savedRingerMode = null
        }
    }

    companion object {
        const val TAG = "Fc#Media"
    }

    private fun dispatchMediaKey(keyCode: Int) {
        // A down event followed by an up event gives the receiving session a complete key press.
        audioManager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        audioManager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }
}
