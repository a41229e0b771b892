package com.pellanex.sdk.utils

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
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
}
