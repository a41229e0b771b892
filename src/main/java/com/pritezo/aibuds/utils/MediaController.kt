/*
 * Simulates hardware media buttons: each public method passes one key code to a shared helper,
 * which sends a press and release pair through AudioManager.
 */
package com.pritezo.aibuds.utils

import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.KeyEvent

object MediaController {
    private const val TAG = "MediaController"

    fun playPause(context: Context) {
        sendMediaKeyEvent(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
    }

    fun pause(context: Context) {
        sendMediaKeyEvent(context, KeyEvent.KEYCODE_MEDIA_PAUSE)
    }

    fun play(context: Context) {
        sendMediaKeyEvent(context, KeyEvent.KEYCODE_MEDIA_PLAY)
    }

    fun previous(context: Context) {
        sendMediaKeyEvent(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
    }

    fun next(context: Context) {
        sendMediaKeyEvent(context, KeyEvent.KEYCODE_MEDIA_NEXT)
    }

    /**
     * Exceptions thrown here are logged and not rethrown, so callers get no signal that a key was
     * not delivered.
     */
    private fun sendMediaKeyEvent(context: Context, keyCode: Int) {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val eventTime = System.currentTimeMillis()
            // Down and up share one timestamp and a repeat count of 0, so the pair reads as one
            // instantaneous press.
            val downEvent = KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0)
            val upEvent = KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0)
            // The down event is sent before the up event, the same order as a real button press.
            audioManager.dispatchMediaKeyEvent(downEvent)
            audioManager.dispatchMediaKeyEvent(upEvent)
            Log.d(TAG, "Sent media key event: $keyCode")
        } catch (e: Exception) {
            Log.e(TAG, "sendMediaKeyEvent failed", e)
        }
    }
}
