/*
 * Tests PacketSerializerImpl alone, over a Link that keeps every frame the serializer writes and
 * lets the test push device bytes through incoming. Incoming bytes are decoded on a single-thread
 * executor and reach the tests through observePackets. The first test echoes a written frame back
 * behind noise, and the second feeds a damaged frame among good ones. The third releases the
 * serializer with a cause and checks that waiting subscribers, new subscribers and sends all fail
 * with it.
 */
package com.pritezo.wearkit.prototb.internal.packet.serialization

import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.wearkit.base.operation.semaphore.ReleaseSemaphore
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._Weather
import com.pritezo.wearkit.prototb.internal.pb._WeatherDay
import com.pritezo.wearkit.prototb.internal.pb._WeatherDayList
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class PacketSerializerImplTest {

    /** The link: frames written by the kit are kept, and the test plays the device's bytes. */
    private class Link : ProtocolWriter {
        val written = ArrayList<ByteArray>()
        val incoming = PublishSubject.create<ByteArray>()
        override fun observe(): Observable<ByteArray> = incoming
        override fun writeAsync(bytes: ByteArray): Completable = Completable.fromAction { write(bytes) }
        override fun write(bytes: ByteArray) {
            written += bytes
        }
    }

    private val link = Link()
    private val received = PublishSubject.create<ProtocolPacket>()
    private val decoder = Executors.newSingleThreadExecutor()
    /**
     * Decoded packets go to received; the trampoline scheduler runs that work on the calling
     * thread.
     */
    private val serializer = PacketSerializerImpl("AA:BB:CC:DD:EE:01", link, decoder, Schedulers.trampoline(), received)
    private var released = 0
    /**
     * Counts releases, so a test can check that one send released it exactly once.
     */
    private val semaphore = object : ReleaseSemaphore {
        override fun release() {
            released++
        }
    }

    @After
    fun tearDown() {
        decoder.shutdownNow()
    }

    /** The device's bytes arrive in 20-byte notifications. */
    private fun play(bytes: ByteArray) {
        // Splits the bytes into 20-byte pieces, the last one shorter when the length isn't a
        // multiple of 20, and sends each piece as its own notification.
        bytes.toList().chunked(20).forEach { link.incoming.onNext(it.toByteArray()) }
    }

    @Test
    fun weatherMessageSentAndParsedBackThroughFrames() {
        // A non-ASCII city, a negative temperature and a float field all have to survive encoding
        // and parsing.
        val weather = _Weather.newBuilder().setCity("Ålesund").setTempMin(-3).setTempMax(7).setPressure(1013).setWindSpeed(5.5f).build()
        val request = ProtocolPacket(2, 64, weather.toByteArray())
        val observer = serializer.observePackets().test()

        serializer.send(request, semaphore)
        // One send writes one frame and releases the semaphore once.
        assertEquals(1, released)
        assertEquals(1, link.written.size)
        // The device answers with the frame as it came, after some noise on the link.
        play(byteArrayOf(0x00, 0x13) + link.written[0])

        observer.awaitCount(1)
        val answer = observer.values()[0]
        // The echoed frame is the request itself, so the packet read back must match it.
        assertTrue(answer.matches(request))
        assertEquals(weather, _Weather.parseFrom(answer.data))
    }

    @Test
    fun damagedFrameSkippedAndPartsKept() {
        val days = (0 until 2).map { index ->
            _WeatherDayList.newBuilder().addItems(_WeatherDay.newBuilder().setCode(index + 1)).build()
        }
        val packets = days.mapIndexed { index, list ->
            ProtocolPacket(2, 83, list.toByteArray(), days.size, index).also { it.sequence = 200 + index }
        }
        val frames = packets.map { PacketSerializerImpl.encode(it) }
        // A copy of the first frame with its third-last byte raised by one; frames[0] itself stays
        // intact.
        val damaged = frames[0].copyOf().also { it[it.size - 3] = (it[it.size - 3] + 1).toByte() }
        val observer = serializer.observePackets().test()

        // The damaged frame is followed by an intact part 0 and then part 1, all in one stream cut
        // into 20-byte pieces.
        play(damaged + frames[0] + frames[1])

        observer.awaitCount(2)
        // Exactly two packets: the damaged frame yields none, and the two parts come out as
        // separate packets, not joined.
        observer.assertValueCount(2)
        val (first, second) = observer.values()
        assertEquals(listOf(0, 1), listOf(first.index, second.index))
        assertEquals(listOf(2, 2), listOf(first.totalLength, second.totalLength))
        // The sequence read from the frame is kept as sent.
        assertEquals(200, first.sequence)
        assertArrayEquals(days[1].toByteArray(), second.data)
    }

    @Test
    fun releaseFailsWaitingAndLaterRequests() {
        val waiting = serializer.observePackets().test()
        val cause = BleDisconnectedException("AA:BB:CC:DD:EE:01")

        serializer.release(cause)

        waiting.await(1, TimeUnit.SECONDS)
        // A subscriber that was already waiting ends with the same cause.
        waiting.assertError(cause)
        // A subscriber that arrives after release fails at once.
        serializer.observePackets().test().assertError(cause)
        try {
            // sendPacket throws the cause itself instead of writing.
            serializer.sendPacket(ProtocolPacket(2, 48), semaphore)
            throw AssertionError("sent after release")
        } catch (e: BleDisconnectedException) {
            assertEquals(cause, e)
        }
        // Nothing reached the link.
        assertTrue(link.written.isEmpty())
    }
}
