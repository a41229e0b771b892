package com.pritezo.aikit.player

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import com.pritezo.aikit.AiKit
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import timber.log.Timber

/**
 * The chat's speech player on the phone: a stream AudioTrack fed by one worker thread per
 * playback. With echo cancellation the speech plays as voice communication, so that the
 * platform's echo canceller can take it out of the microphone's signal; otherwise as media.
 */
class TtsAudioPlayer private constructor() : AiChatTtsPlayer {

    /** The chunks of the current playback; null while none runs. */
    @Volatile
    private var queue: LinkedBlockingQueue<ByteArray>? = null

    @Volatile
    private var listener: AiChatTtsPlayer.Listener? = null

    @Volatile
    private var supportEcho = true

    override fun start() {
        synchronized(this) {
            // An answer started while one plays is played after it; the marker tells the playback so.
            queue?.let { it.put(NEXT); return }
            val playback = LinkedBlockingQueue<ByteArray>()
            queue = playback
            thread(name = "TtsAudioPlayer") { play(playback) }
        }
    }

    override fun sendData(data: ByteArray) {
        if (data.isNotEmpty()) queue?.put(data)
    }

    override fun sendFinish() {
        queue?.put(FINISH)
    }

    override fun flush(): Boolean {
        end(STOP_SILENT)
        return true
    }

    /** Ends the playback at once; the listener hears of it here, on the caller's thread. */
    override fun stop() {
        if (end(STOP)) listener?.onPlaybackComplete()
    }

    private fun end(marker: ByteArray): Boolean {
        synchronized(this) {
            val playback = queue ?: return false
            queue = null
            playback.clear()
            playback.put(marker)
            return true
        }
    }

    override fun isStarted(): Boolean = queue != null

    override fun setIsSupportEcho(supportEcho: Boolean) {
        this.supportEcho = supportEcho
    }

    override fun setListener(listener: AiChatTtsPlayer.Listener?) {
        this.listener = listener
    }

    /**
     * Writes the chunks until the finish marker, then waits until the track has played them;
     * a stop ends at once. A playback that finishes, or fails, while still the current one tells
     * the listener and ends, or, with an answer started meanwhile, plays that one on a new track.
     */
    private tailrec fun play(playback: LinkedBlockingQueue<ByteArray>) {
        val usage = if (supportEcho) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA
        var track: AudioTrack? = null
        var framesWritten = 0L
        var firstWriteAt = 0L
        var end: ByteArray
        var failed = false
        try {
            val format = AudioFormat.Builder()
                .setSampleRate(AiKit.PCM_SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build()
            val minSize = AudioTrack.getMinBufferSize(AiKit.PCM_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(format)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(maxOf(minSize, BYTES_PER_SECOND / 5))
                .build()
            track.play()
            while (true) {
                val data = playback.take()
                if (data === FINISH || data === STOP || data === STOP_SILENT) {
                    end = data
                    break
                }
                if (data === NEXT) continue
                if (firstWriteAt == 0L) firstWriteAt = SystemClock.elapsedRealtime()
                track.write(data, 0, data.size)
                framesWritten += data.size / 2
            }
            if (end === FINISH) {
                // The track is done when its head reaches the frames written; the audio's own
                // length (plus a margin) bounds the wait for a track that reports no position.
                val deadline = firstWriteAt + framesWritten * 1000 / AiKit.PCM_SAMPLE_RATE + 300
                while (queue === playback && track.playbackHeadPosition < framesWritten &&
                    SystemClock.elapsedRealtime() < deadline
                ) {
                    Thread.sleep(20)
                }
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "tts playback failed")
            end = STOP
            failed = true
        } finally {
            runCatching { track?.stop() }
            runCatching { track?.release() }
        }
        val completed = synchronized(this) {
            ((end === FINISH || failed) && queue === playback).also { if (it && (failed || playback.isEmpty())) queue = null }
        }
        if (completed) listener?.onPlaybackComplete()
        if (completed && queue === playback) play(playback)
    }

    companion object {
        private const val TAG = "TtsAudioPlayer"
        private const val BYTES_PER_SECOND = AiKit.PCM_SAMPLE_RATE * 2

        private val FINISH = ByteArray(0)
        private val STOP = ByteArray(0)
        private val STOP_SILENT = ByteArray(0)
        private val NEXT = ByteArray(0)

        @Volatile
        private var chatPlayer: TtsAudioPlayer? = null

        /** The one player of the chats and answers, shared so that each new use ends the last. */
        @JvmStatic
        fun getTtsChatPlayer(context: Context): AiChatTtsPlayer =
            chatPlayer ?: synchronized(this) { chatPlayer ?: TtsAudioPlayer().also { chatPlayer = it } }
    }
}
