/*
 * Runs the kit's chat, ASR and text jobs against a PritezoCloudStandIn served on a local port,
 * whose URL goes into the pritezo.server property before the kit is created. setUp blocks until
 * the kit's init reports success. Streams are gathered by Collected, whose subscriptions tearDown
 * disposes before it releases the kit and stops the server. Waiting goes through waitFor, which
 * idles Robolectric's paused main looper on each poll, so work posted to the main thread runs
 * while the test waits.
 */
package com.pritezo.aikit.pritezo

import android.os.Looper
import com.pritezo.aikit.AiKit
import com.pritezo.aikit.audio.AiAudioSourceFile
import com.pritezo.aikit.audio.AiAudioSourceRecorder
import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiAsrParams
import com.pritezo.aikit.model.AiAsrResult
import com.pritezo.aikit.model.AiAudioFormat
import com.pritezo.aikit.model.AiInputEvent
import com.pritezo.aikit.model.AiOutputEvent
import com.pritezo.aikit.model.AiTextResult
import com.pritezo.aikit.pritezo.internal.ERR_HTTP_PROVIDER_FAILED
import com.pritezo.aikit.pritezo.internal.RECORD_TRANSLATE_ERROR_CODES
import android.util.Base64
import io.reactivex.rxjava3.disposables.Disposable
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** The Pritezo kit's jobs, run through the kit against a loopback stand-in of its cloud. */
@RunWith(RobolectricTestRunner::class)
class PritezoKitTest {
    private val cloud = PritezoCloudStandIn()
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var kit: PritezoKit
    private val disposables = CopyOnWriteArrayList<Disposable>()

    @Before
    fun setUp() {
        System.setProperty("pritezo.server", cloud.start())
        PritezoChannelConfig.setEnvironment(PritezoEnvironment.TEST)
        kit = PritezoKit(context)
        // Stays 0 while init is pending, then 1 on success or -1 on failure; waitFor ends on
        // either, and the assertion below tells them apart.
        val inited = AtomicInteger()
        kit.init(AiKit.InitParams("loopback", "AA:BB:CC:DD:EE:01"), object : AiKit.InitHandler {
            override fun onInitSuccess() { inited.set(1) }
            override fun onInitFail() { inited.set(-1) }
            override fun receiveInitData(data: ByteArray) = Unit
        })
        waitFor("auth") { inited.get() != 0 }
        assertEquals(1, inited.get())
    }

    @After
    fun tearDown() {
        // Subscriptions are disposed first, so no stream is still running when the kit is released
        // and the server shuts down; the recorder source is cleared so the next test does not read
        // this one.
        disposables.forEach { it.dispose() }
        ShadowAudioRecord.clearSource()
        kit.release()
        cloud.stop()
        System.clearProperty("pritezo.server")
    }

    /**
     * Polls the condition, idling the main looper between checks and sleeping 5 ms, and fails with
     * an IllegalStateException after 10 s.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(5)
        }
    }

    /**
     * Every call overwrites the same speech.pcm in the cache dir; reduce needs at least one part.
     */
    private fun pcmFile(vararg parts: ByteArray): File =
        File(context.cacheDir, "speech.pcm").apply { writeBytes(parts.reduce { a, b -> a + b }) }

    @Test
    fun chatTurnFromThePhoneMicrophoneIsAnsweredAndPlayed() {
        // The phone's microphone hears 400 ms of speech, then stays silent.
        val speech = PritezoCloudStandIn.tone(400)
        // Counts the bytes handed to the recorder so far; it runs past the tone's end, after which
        // only zeros are given.
        var offset = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // At 32 bytes per ms (16 kHz, 16-bit mono), sleeping size/32 ms delivers audio in
                // real time, e.g. 3200 bytes take 100 ms.
                Thread.sleep(sizeInBytes / 32L)
                for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = if (offset + i < speech.size) speech[offset + i] else 0
                offset += sizeInBytes
                return sizeInBytes
            }
        })
        val played = ByteArrayOutputStream()
        // The listener and the final read share the lock on played, so the bytes are not read
        // while a chunk is being appended.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(played) { played.write(data) } }
        val chat = Collected(
            kit.chat.chat(
                audioSource = AiAudioSourceRecorder(context, pcmDebug = true),
                audioImageSource = null,
                language = "en-US",
                muteTtsOnStart = true,
                multiMode = true,
            ),
        )
        val events = chat.values

        waitFor("the answer played") { events.any { it is AiOutputEvent.Tts && it.isEmpty() } }
        val answer = "You said speech of 400 ms."
        assertEquals(AiOutputEvent.Connected, events.first())
        assertEquals(AiInputEvent.Record("speech of 400 ms"), events.first { it is AiInputEvent })
        assertEquals(AiOutputEvent.Agent(answer, true), events.last { it is AiOutputEvent.Agent })
        assertTrue(events.indexOf(AiOutputEvent.Start) < events.indexOfFirst { it is AiOutputEvent.Tts })
        val chunks = events.filterIsInstance<AiOutputEvent.Tts>()
        // Chunk sequence numbers start at 0 and have no gaps.
        assertEquals((0 until chunks.size).toList(), chunks.map { it.seq })
        val spoken = chunks.dropLast(1).map { Base64.decode(it.base64, Base64.DEFAULT) }.reduce { a, b -> a + b }
        assertArrayEquals(PritezoCloudStandIn.speech(answer), spoken)
        assertArrayEquals(spoken, synchronized(played) { played.toByteArray() })
    }

    /** What a stream gave, collected on its own threads. */
    private inner class Collected<T : Any>(source: io.reactivex.rxjava3.core.Observable<T>) {
        val values = CopyOnWriteArrayList<T>()
        @Volatile var error: Throwable? = null
        @Volatile var done = false

        init {
            disposables += source.subscribe({ values.add(it) }, { error = it }, { done = true })
        }
    }

    @Test
    fun asrStreamOfARecordingGivesOneFinalTextPerStretchOfSpeech() {
        val silence = ByteArray(320 * PritezoCloudStandIn.BYTES_PER_MS)
        val file = pcmFile(PritezoCloudStandIn.tone(320), silence, PritezoCloudStandIn.tone(480), silence)
        val results = Collected(
            kit.audio.asr(AiAudioSourceFile(context = context, format = AiAudioFormat.PCM, file = file), AiAsrParams("en-US", null, false, false)),
        )

        waitFor("the transcript") { results.done || results.error != null }
        assertEquals(null, results.error)
        assertEquals(
            listOf(AiAsrResult.OriginalText(0, "speech of 320 ms", true), AiAsrResult.OriginalText(1, "speech of 480 ms", true)),
            results.values,
        )
    }

    @Test
    fun textTranslationStreamsToItsFinalText() {
        // toList waits for the stream to complete, so the results include the final one.
        val results = kit.text.translate("good morning", "en-US", "zh-CN").toList().blockingGet()

        assertEquals(
            listOf(
                AiTextResult("[zh-CN]", false),
                AiTextResult("[zh-CN] good", false),
                AiTextResult("[zh-CN] good morning", false),
                AiTextResult("[zh-CN] good morning", true),
            ),
            results,
        )
    }

    @Test
    fun serverErrorsReachTheCallerAsTheKitsErrors() {
        val translateError = kit.text.translate("good morning", "en-US", "xx-XX").test().awaitDone(10, java.util.concurrent.TimeUnit.SECONDS)
        translateError.assertError { it is AiOperationException && it.errCode == ERR_HTTP_PROVIDER_FAILED }

        val file = pcmFile(PritezoCloudStandIn.tone(300))
        // The transcribe session's start is refused with a fatal transcribe.locale_unsupported
        // error frame, which the kit turns into the code from RECORD_TRANSLATE_ERROR_CODES.
        val asrError = Collected(kit.audio.asr(AiAudioSourceFile(context, AiAudioFormat.PCM, file), AiAsrParams("xx-XX", null, false, false)))
        waitFor("the refusal") { asrError.error != null }
        assertEquals(RECORD_TRANSLATE_ERROR_CODES["transcribe.locale_unsupported"], (asrError.error as AiOperationException).errCode)
    }
}
