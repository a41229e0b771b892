package com.pellanex.sdk.utils

import android.media.AudioFormat
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.pellanex.sdk.resp.ShortWriteAudioTrack
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The SDK's 16 kHz PCM player (the voice clone's): what reaches the audio track, and in what format. */
@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest {
    private val written = CopyOnWriteArrayList<String>()
    private val track = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, format -> written.add("${format.sampleRate} ${data.toList()}") }

    @Before
    fun setUp() = ShadowAudioTrack.addAudioDataListener(track)

    @After
    fun tearDown() = ShadowAudioTrack.removeAudioDataListener(track)

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(5)
        }
    }

    @Test
    fun aPlayerPlaysAsSoonAsItIsBuilt() {
        // Each player plays as soon as it is built, before its thread may have run.
        val players = (1..20).map { AudioPlayer().apply { play(byteArrayOf(it.toByte())) } }
        waitFor("the audio") { written.size == 20 }
        players.forEach { it.stop() }
        assertEquals((1..20).map { "16000 [$it]" }.toSet(), written.toSet())
    }

    @Test
    fun aPlayerBuiltInItsOwnFormatPlaysAgainAfterStop() {
        val player = AudioPlayer(24000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val states = CopyOnWriteArrayList<Boolean>()
        player.setAudioPlayStateChangeListener { states.add(it) }
        player.play(byteArrayOf(1, 2, 3, 4))
        // The player tells its end a second after the last audio.
        waitFor("the end of the first audio") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); states == listOf(true, false) }
        player.stop()
        player.play(byteArrayOf(5, 6, 7, 8))
        waitFor("the second audio") { written.size == 2 }
        player.stop()
        assertEquals(listOf("24000 [1, 2, 3, 4]", "24000 [5, 6, 7, 8]"), written)
    }

    @Test
    fun playAfterStopLeavesOneLooperThread() {
        val old = Thread.getAllStackTraces().keys
        fun loopers() = Thread.getAllStackTraces().keys.count { it is AudioPlayer.AudioLooperThread && it.isAlive && it !in old }
        val player = AudioPlayer()
        // Each round stops an idle player: a stop() while the looper handles a play is another matter.
        repeat(5) { player.play(byteArrayOf(it.toByte())); waitFor("audio $it") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); written.size == it + 1 && !player.isPlaying }; player.stop() }
        // Each play after stop() starts a new looper thread, and the one before it ends.
        waitFor("one looper thread") { loopers() == 1 }
    }

    @Test
    @Config(shadows = [ShortWriteAudioTrack::class])
    fun aShortWriteGoesOnFromWhereItStoppedAndAnErrorEndsTheChunk() {
        ShortWriteAudioTrack.errors.set(0)
        val player = AudioPlayer()
        // Both chunks are queued before the looper takes the first: a play() that finds the player
        // playing posts nothing, and the looper may have run dry by then.
        player.setPlaying(true)
        player.play(byteArrayOf(-1, 0))
        player.setPlaying(false)
        player.play(byteArrayOf(1, 2, 3, 4, 5))
        waitFor("the second chunk") { written.size == 3 }
        player.stop()
        assertEquals(listOf("16000 [1, 2]", "16000 [3, 4]", "16000 [5]"), written)
        assertEquals(1, ShortWriteAudioTrack.errors.get())
    }
}
