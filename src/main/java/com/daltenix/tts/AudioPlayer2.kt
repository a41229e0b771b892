/*
 * Keeps one shared MediaPlayer for media playback, reached through instance, which the holder
 * object creates on first use. play loads a source synchronously, starts it and records it in
 * currentSource; on a playback error the player is reset and the field cleared.
 */
package com.daltenix.tts

import android.media.AudioAttributes
import android.media.MediaPlayer

class AudioPlayer2 {
    companion object {
        val instance: AudioPlayer2
            get() = SingletonHolder.audioPlayer
    }

    private object SingletonHolder {
        val audioPlayer = AudioPlayer2()
    }

    // 播放对象
    @JvmField
    var player: MediaPlayer? = null
    // 当前播放路径或URI
    @JvmField
    var currentSource: String

    init {
        player = MediaPlayer()
        player!!.setOnErrorListener { mp, what, extra -> handleError(mp, what, extra) }
        player!!.setAudioAttributes(
            AudioAttributes
                .Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
        )
        currentSource = System.currentTimeMillis().toString()
    }

    /**
     * Returning true tells MediaPlayer the error was handled, so no completion callback follows
     * it.
     */
    private fun handleError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        try {
            mediaPlayer.reset()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        currentSource = ""
        return true
    }

    fun play(path: String) {
        try {
            player?.let {
                // reset puts the player back in Idle, the only state that accepts setDataSource,
                // whatever state it was left in.
                it.reset()
                it.setDataSource(path)
                it.prepare()
                it.start()
                // Set only after start succeeds; if any step throws, currentSource keeps its
                // previous value.
                currentSource = path
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
