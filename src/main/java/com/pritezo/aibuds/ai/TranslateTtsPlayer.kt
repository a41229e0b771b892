/*
 * Speech bytes gather in one in-memory buffer through appendPcm. play copies that buffer into a
 * fresh static AudioTrack, and pause, resume and stop act only on that track. The buffer is
 * guarded by its own lock but the track reference is not. stop keeps the buffer, so the round can
 * be played again, while release also empties it for the next round.
 */
package com.pritezo.aibuds.ai

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.pritezo.aikit.AiKit
import java.io.ByteArrayOutputStream

/**
 * Keeps a translation round's speech (16 kHz mono 16-bit PCM) and plays it when the round ends;
 * the device's player commands start it again from the top, pause, resume or stop it.
 * onComplete runs when a playback reaches its end.
 */
internal class TranslateTtsPlayer(private val onComplete: () -> Unit) {
    private val pcm = ByteArrayOutputStream()
    private var track: AudioTrack? = null

    fun appendPcm(bytes: ByteArray) = synchronized(pcm) { pcm.write(bytes) }

    fun hasAudio(): Boolean = synchronized(pcm) { pcm.size() > 0 }

    fun play() {
        // Dropping any earlier track first makes a second play start over from the beginning
        // instead of overlapping the first.
        stop()
        val data = synchronized(pcm) { pcm.toByteArray() }
        if (data.isEmpty()) return
        // With MODE_STATIC and a buffer exactly as large as the clip, the whole clip is written
        // before play starts.
        val audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            )
            .setAudioFormat(
                AudioFormat.Builder().setSampleRate(AiKit.PCM_SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()
            )
            .setBufferSizeInBytes(data.size)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        audioTrack.write(data, 0, data.size)
        // The marker counts frames, which are two bytes each in 16-bit mono. A 32000-byte clip
        // puts it at frame 16000, its last frame.
        audioTrack.notificationMarkerPosition = data.size / 2
        audioTrack.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
            override fun onMarkerReached(track: AudioTrack) = onComplete()
            override fun onPeriodicNotification(track: AudioTrack) = Unit
        })
        audioTrack.play()
        track = audioTrack
    }

    fun pause() {
        track?.pause()
    }

    fun resume() {
        track?.play()
    }

    fun stop() {
        track?.let {
            // A stop that throws must not keep release from freeing the track.
            runCatching { it.stop() }
            it.release()
        }
        track = null
    }

    fun release() {
        stop()
        synchronized(pcm) { pcm.reset() }
    }
}
