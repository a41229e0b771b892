/*
 * Bridges media control between the watch and the phone's music stream. Incoming cmd 0x02 packets
 * become WKMediaMessage values, and the phone's volume percent is sent back on a key 0x45 packet
 * or on a system volume broadcast. Volume percents from the device also go through volumeSubject,
 * where they are sampled and turned into volume key presses. lastVolumeChangeTime links these
 * paths, so that volume changes made for the device are not echoed back within 300 ms. The
 * receiver is registered at construction, and release unregisters it.
 */
package com.pritezo.wearkit.prototb.internal.ability.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.view.KeyEvent
import com.pritezo.wearkit.apis.ability.base.WKMediaAbility
import com.pritezo.wearkit.apis.model.message.WKMediaMessage
import com.pritezo.wearkit.base.utils.substringMaxBytes
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._MediaAction
import com.pritezo.wearkit.prototb.internal.pb._MediaVolume
import com.pritezo.wearkit.prototb.internal.pb._MusicInfo
import com.pritezo.wearkit.prototb.internal.pb._MusicState
import com.pritezo.wearkit.prototb.internal.sendPacketOperation
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import timber.log.Timber
import java.util.concurrent.TimeUnit

internal class MediaAbility(private val connector: PbConnector) : WKMediaAbility {
    private val audioManager = connector.application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Carries target stream volumes, which are converted from device percents; only the sampled
     * key-press branch of observeMediaMessage reads it.
     */
    private val volumeSubject = PublishSubject.create<Int>()
    /**
     * The last percent received from the device, which getVolumePercent uses to smooth its
     * read-back.
     */
    private var lastSetVolume = 0
    /**
     * The time in ms of the last device-driven change; the receiver ignores broadcasts that arrive
     * less than 300 ms after it.
     */
    private var lastVolumeChangeTime = 0L

    override fun observeMediaMessage(): Observable<WKMediaMessage> {
        val baseMessage = connector.packetSubject
            .filter { packet ->
                if (packet.cmd != 0x02.toByte()) return@filter false
                // This side effect runs inside the filter once for each subscriber. A key 0x45
                // packet pushes the current percent to the device with errors swallowed, and the
                // packet itself is then dropped because 0x45 is not passed on.
                if (packet.key == 0x45.toByte()) {
                    setVolume(getVolumePercent()).onErrorComplete().subscribe()
                }
                when (packet.key.toInt()) {
                    0x47, 0x41, 0x42 -> true
                    else -> false
                }
            }
            .flatMap { packet ->
                try {
                    when (packet.key.toInt()) {
                        0x47 -> {//媒体控制
                            // If the data fails to parse, the action is null, which falls through
                            // to the else branch and emits nothing.
                            val action = try {
                                _MediaAction.parseFrom(packet.data).action
                            } catch (e: Exception) {
                                Timber.w(e)
                                null
                            }
                            when (action) {
                                -1 -> Observable.just(WKMediaMessage.KeyCode(KeyEvent.KEYCODE_VOLUME_UP))
                                -2 -> Observable.just(WKMediaMessage.KeyCode(KeyEvent.KEYCODE_VOLUME_DOWN))

                                -3 -> Observable.just(WKMediaMessage.SetSilentMode(true))
                                -4 -> Observable.just(WKMediaMessage.SetSilentMode(false))

                                -5 -> Observable.just(WKMediaMessage.KeyCode(KeyEvent.KEYCODE_MEDIA_PLAY))
                                -6 -> Observable.just(WKMediaMessage.KeyCode(KeyEvent.KEYCODE_MEDIA_PAUSE))

                                -7 -> Observable.just(WKMediaMessage.KeyCode(KeyEvent.KEYCODE_MEDIA_PREVIOUS))
                                -8 -> Observable.just(WKMediaMessage.KeyCode(KeyEvent.KEYCODE_MEDIA_NEXT))
                                else -> {
                                    // Non-negative actions are volume percents, and negative
                                    // values other than -1 to -8 are ignored.
                                    if (action == null || action < 0) {
                                        Observable.empty()
                                    } else {
                                        val volume = percentToStreamVolume(action)
                                        // This also feeds the sampled key-press path below, in
                                        // addition to emitting SetVolume directly.
                                        volumeSubject.onNext(volume)
                                        lastVolumeChangeTime = System.currentTimeMillis()
                                        Observable.just(WKMediaMessage.SetVolume(volume))
                                    }
                                }
                            }
                        }

                        0x41 -> Observable.just(WKMediaMessage.Others(1))
                        0x42 -> Observable.just(WKMediaMessage.Others(2))
                        else -> Observable.empty()
                    }
                } catch (e: Exception) {
                    // Any other failure drops the packet instead of ending the stream with an
                    // error.
                    Timber.w(e)
                    Observable.empty<WKMediaMessage>()
                }
            }

        // Sampling every 200 ms keeps only the latest target, and switchMap cancels a key-press
        // run that is still going when a newer target arrives.
        val volumeSetMessage = volumeSubject.sample(200, TimeUnit.MILLISECONDS)
            .switchMap {
                val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                if (currentVolume == it) {
                    Observable.empty()
                } else {
                    transformVolume(currentVolume, it)
                }
            }

        return Observable.merge(baseMessage, volumeSetMessage)
    }

    private val volumeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != null) {
                // 媒体音量改变才通知
                val streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
                // Broadcasts with no stream-type extra default to STREAM_MUSIC, so they are
                // treated as media changes.
                if (streamType == AudioManager.STREAM_MUSIC) {
                    // just the media
                    val currentTime = System.currentTimeMillis()
                    val diff = currentTime - lastVolumeChangeTime
                    // For example, a device change at t=1000 makes a broadcast at 1200 skipped
                    // (diff 200), while one at 1400 is sent.
                    if (diff >= 300) {
                        setVolume(getVolumePercent()).onErrorComplete().subscribe()
                    }
                }
            }
        }
    }

    init {
        connector.application.registerReceiver(
            volumeReceiver,
            IntentFilter("android.media.VOLUME_CHANGED_ACTION")
        )
    }

    fun release() {
        connector.application.unregisterReceiver(volumeReceiver)
    }

    private fun percentToStreamVolume(percent: Int): Int {
        // The percent is stored so that getVolumePercent can snap nearby read-backs to it.
        lastSetVolume = percent
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val minVolume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
        else
            0
        val delta = maxVolume - minVolume
        // Truncates toward zero. For example, max 15, min 0 and 50 percent give 7.5, which becomes
        // 7.
        return (percent / 100f * delta + minVolume).toInt()
    }

    private fun setVolume(volume: Int): Completable {
        val message = _MediaVolume.newBuilder()
            .setVolume(volume)
            .build()
        val packet = ProtocolPacket(0x02, 0x46, message.toByteArray())
        return connector.sendPacketOperation(packet)
    }

    private fun getVolumePercent(): Int {
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val minVolume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
        else
            0
        // An empty range would divide by zero, so it reports 0.
        if (maxVolume == minVolume) return 0
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (currentVolume == minVolume) return 0
        val percentVolume = ((currentVolume - minVolume).toFloat() / (maxVolume - minVolume) * 100).toInt()
        //防抖
        val delta = lastSetVolume - percentVolume
        // For example, lastSetVolume 50 with a reading of 46 gives delta 4, so 50 is returned and
        // the step rounding is hidden. A reading of 60 gives delta -10, so 60 is returned.
        return if (delta in 0..6) lastSetVolume else percentVolume
    }

    private fun transformVolume(currentVolume: Int, targetVolume: Int): Observable<WKMediaMessage> {
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val minVolume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
        else
            0
        // One key press counts as a fifteenth of the range, at least one step. For example, min 0
        // and max 30 give 2; current 10 and target 17 give delta 3 (truncated), which means three
        // VOLUME_UP keys.
        val volumeRange = (maxVolume - minVolume) / 15
        val delta = (targetVolume - currentVolume) / volumeRange.coerceAtLeast(1)
        return when {
            delta > 0 -> {
                // The first tick comes at once and the next ones every 10 ms. Each tick refreshes
                // lastVolumeChangeTime, so the broadcasts these keys cause are not echoed back.
                val keys = Observable.intervalRange(0, delta.toLong(), 0, 10, TimeUnit.MILLISECONDS)
                    .map<WKMediaMessage> {
                        lastVolumeChangeTime = System.currentTimeMillis()
                        WKMediaMessage.KeyCode(KeyEvent.KEYCODE_VOLUME_UP)
                    }
                keys
            }
            delta < 0 -> {
                val keys = Observable.intervalRange(0, (-delta).toLong(), 0, 10, TimeUnit.MILLISECONDS)
                    .map<WKMediaMessage> {
                        lastVolumeChangeTime = System.currentTimeMillis()
                        WKMediaMessage.KeyCode(KeyEvent.KEYCODE_VOLUME_DOWN)
                    }
                keys
            }
            else -> {
                // When the gap is less than one press, a single key is sent only when the stream
                // is at 0 (up) or at maxVolume (down); otherwise nothing is sent.
                when (currentVolume) {
                    0 -> Observable.just<WKMediaMessage>(WKMediaMessage.KeyCode(KeyEvent.KEYCODE_VOLUME_UP))
                    maxVolume -> Observable.just<WKMediaMessage>(WKMediaMessage.KeyCode(KeyEvent.KEYCODE_VOLUME_DOWN))
                    else -> Observable.empty()
                }
            }
        }
    }

    override fun setMusicInfo(title: String, artist: String, duration: Long): Completable {
        val builder = _MusicInfo.newBuilder()
        // Title and artist are cut to at most 64 bytes by substringMaxBytes.
        builder.setTitle(title.substringMaxBytes(64))
        builder.setArtist(artist.substringMaxBytes(64))
        // The Long duration is narrowed with toInt, which keeps only its low 32 bits.
        val message = builder.setDuration(duration.toInt()).build()
        val packet = ProtocolPacket(0x02, 0x43, message.toByteArray())
        return connector.sendPacketOperation(packet)
    }

    override fun setMusicState(state: Int, position: Long, speed: Float): Completable {
        // As with duration, position is narrowed to Int, and speed is sent as given.
        val message = _MusicState.newBuilder()
            .setState(state)
            .setPosition(position.toInt())
            .setSpeed(speed)
            .build()
        val packet = ProtocolPacket(0x02, 0x44, message.toByteArray())
        return connector.sendPacketOperation(packet)
    }
}
