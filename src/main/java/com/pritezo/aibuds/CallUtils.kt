package com.pritezo.aibuds

import android.content.Context
import android.media.AudioManager

object CallUtils {

    /** Whether a phone or VoIP call holds the audio (the audio mode is a call's). */
    fun isInCall(context: Context): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.mode == AudioManager.MODE_IN_CALL ||
            audioManager.mode == AudioManager.MODE_IN_COMMUNICATION
    }
}
