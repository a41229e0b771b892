/*
 * Robolectric tests that drive AudioPlayer and check, through ShadowAudioTrack's data-written
 * listener, the sample rate and bytes that reach the track. A listener is registered before each
 * test and removed after it, and it records each write as "rate [bytes]" in a list. The player
 * writes on its own looper thread, so the tests poll that list with waitFor instead of asserting
 * at once. ShortWriteAudioTrack replaces the track's write so that it takes at most two bytes per
 * write and fails any chunk that starts with -1, counting the failures in a counter that the test
 * resets.
 */
package com.pellanex.sdk.resp

import android.media.AudioFormat
import android.media.AudioTrack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** The SDK's PCM chunk player: what reaches the audio track, and in what format. */
@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest {
    /**
     * The track's writes append to this list while the test thread reads it, so it must be a
     * thread-safe list; CopyOnWriteArrayList also lets the asserts read a stable snapshot.
     */
    private val written = CopyOnWriteArrayList<String>()
    /**
     * Turns each write into text: a one-byte write of 7 at 16 kHz becomes "16000 [7]". The first
     * listener argument, the track, is ignored.
     */
    private val track = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, format -> written.add("${format.sampleRate} ${data.toList()}") }

    /**
     * Audio data listeners are held statically by ShadowAudioTrack, so each test adds its own here
     * and must remove it afterwards.
     */
    @Before
    fun setUp() = ShadowAudioTrack.addAudioDataListener(track)

    @After
    fun tearDown() = ShadowAudioTrack.removeAudioDataListener(track)

    /**
     * Polls every 5 ms. After 5 s, check() throws an IllegalStateException that names what was
     * awaited.
     */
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
        val players = (1..20).map { AudioPlayer(RuntimeEnvironment.getApplication()).apply { play(byteArrayOf(it.toByte())) } }
        // Twenty players write on twenty threads in no fixed order, so the test waits on the count
        // and compares sets rather than lists.
        waitFor("the audio") { written.size == 20 }
        players.forEach { it.stop() }
        assertEquals((1..20).map { "16000 [$it]" }.toSet(), written.toSet())
    }

    @Test
    fun aPlayerBuiltInItsOwnFormatPlaysAgainAfterStop() {
        // Sets 24 kHz, mono, 16-bit PCM, in place of the 16 kHz that the context constructor gives
        // in the other tests.
        val player = AudioPlayer(24000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        player.play(byteArrayOf(1, 2, 3, 4))
        waitFor("the first audio") { written.isNotEmpty() }
        player.stop()
        player.play(byteArrayOf(5, 6, 7, 8))
        waitFor("the second audio") { written.size == 2 }
        player.stop()
        // This is an ordered comparison, so both chunks must appear at 24000 in the order played.
        // The format therefore survives stop().
        assertEquals(listOf("24000 [1, 2, 3, 4]", "24000 [5, 6, 7, 8]"), written)
    }

    @Test
    fun playAfterStopLeavesOneLooperThread() {
        // Threads that already existed are left out, so looper threads from earlier tests are not
        // counted.
        val old = Thread.getAllStackTraces().keys
        fun loopers() = Thread.getAllStackTraces().keys.count { it is AudioPlayer.AudioLooperThread && it.isAlive && it !in old }
        val player = AudioPlayer(RuntimeEnvironment.getApplication())
        // Each round waits for its own chunk before stopping, so round 0 expects 1 entry and round
        // 4 expects 5.
        repeat(5) { player.play(byteArrayOf(it.toByte())); waitFor("audio $it") { written.size == it + 1 }; player.stop() }
        // Each play after stop() starts a new looper thread, and the one before it ends.
        waitFor("one looper thread") { loopers() == 1 }
    }

    @Test
    @Config(shadows = [ShortWriteAudioTrack::class])
    fun aShortWriteGoesOnFromWhereItStoppedAndAnErrorEndsTheChunk() {
        // The counter lives in a companion object and keeps its value across tests, so it starts
        // each test at zero.
        ShortWriteAudioTrack.errors.set(0)
        val player = AudioPlayer(RuntimeEnvironment.getApplication())
        // This chunk starts with -1, so the shadow write returns the error without writing
        // anything, and the chunk is dropped.
        player.play(byteArrayOf(-1, 0))
        player.play(byteArrayOf(1, 2, 3, 4, 5))
        // Five bytes in writes of at most two give [1, 2], [3, 4] and [5], which is three entries.
        waitFor("the second chunk") { written.size == 3 }
        player.stop()
        assertEquals(listOf("16000 [1, 2]", "16000 [3, 4]", "16000 [5]"), written)
        assertEquals(1, ShortWriteAudioTrack.errors.get())
    }
}

/** A track that takes at most two bytes a write, and answers a chunk that starts with -1 with an error code, counting them. */
@Implements(AudioTrack::class)
class ShortWriteAudioTrack : ShadowAudioTrack() {
    /**
     * The error test reads data[0], not data[offset], so it depends only on the chunk's first
     * byte. Any other chunk is written with its size capped at 2, and the byte count written is
     * returned.
     */
    @Implementation
    fun write(data: ByteArray, offset: Int, size: Int): Int =
        if (data[0] < 0) AudioTrack.ERROR_INVALID_OPERATION.also { errors.incrementAndGet() }
        else native_write_byte(data, offset, minOf(size, 2), AudioFormat.ENCODING_PCM_16BIT, true)

    companion object { val errors = AtomicInteger() }
}
