/*
 * Runs packet operations on an OperationQueue, each wrapped in ProtocolBoundOperation over a
 * PacketSerializerImpl whose writer is the in-test link. Every write the serializer makes is
 * decoded into requests, recorded and passed to answer. The replies are encoded and fed back
 * through incoming 10 ms later. Each test sets answer first, then runs one operation and checks
 * its result and the recorded requests.
 */
package com.pritezo.wearkit.prototb.internal.operation

import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.base.operation.queue.OperationQueue
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.packet.serialization.PacketSerializerImpl
import com.pritezo.wearkit.prototb.internal.packet.serialization.ProtocolWriter
import com.pritezo.wearkit.prototb.internal.pb._CommonResponse
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Operations of the kit run on a link's queue through the packet protocol; the test plays the
 * device on the other end of the link.
 */
@RunWith(RobolectricTestRunner::class)
class PacketOperationsTest {

    /**
     * One cached pool runs both the serializer's decoding and the queue; tearDown shuts it down.
     */
    private val executor = Executors.newCachedThreadPool()
    private val received = PublishSubject.create<ProtocolPacket>()
    private val requests = ArrayList<ProtocolPacket>()
    /**
     * By default, no request is answered.
     */
    private var answer: (ProtocolPacket) -> List<ProtocolPacket> = { emptyList() }

    /** The device: decodes each frame the kit writes and sends back the answer's frames. */
    private val link = object : ProtocolWriter {
        val incoming = PublishSubject.create<ByteArray>()
        val frames = PacketSerializerImpl.FrameDecoder()
        override fun observe(): Observable<ByteArray> = incoming
        override fun writeAsync(bytes: ByteArray): Completable = Completable.fromAction { write(bytes) }
        override fun write(bytes: ByteArray) {
            for (request in frames.decode(bytes)) {
                requests += request
                // The device answers a moment after the write, as a device does: an answer sent
                // while the write still runs could come before the kit knows what it waits for.
                answer(request).forEach { reply ->
                    Schedulers.single().scheduleDirect({ incoming.onNext(PacketSerializerImpl.encode(reply)) }, 10, TimeUnit.MILLISECONDS)
                }
            }
        }
    }
    /**
     * The serializer writes to link, reads from link.observe and emits decoded packets into
     * received.
     */
    private val protocol = PacketSerializerImpl("AA:BB:CC:DD:EE:02", link, executor, Schedulers.trampoline(), received)
    private val queue = OperationQueue.newInstance("test", executor, Schedulers.from(executor))

    @After
    fun tearDown() {
        executor.shutdownNow()
    }

    /**
     * A reply copies the request's sequence; total and index stay 0 for a reply sent in one piece.
     */
    private fun reply(request: ProtocolPacket, data: ByteArray, total: Int = 0, index: Int = 0) =
        ProtocolPacket(request.cmd, request.key, data, total, index).also { it.sequence = request.sequence }

    private fun <T> run(operation: ProtocolOperation<T>): Observable<T> =
        queue.queue(ProtocolBoundOperation(protocol, operation))

    @Test
    fun replyInPartsIsReassembledInIndexOrder() {
        answer = { request ->
            // Part 0 (which sets the count) comes first; the others in any order.
            listOf(reply(request, byteArrayOf(1, 2), 3, 0), reply(request, byteArrayOf(5, 6), 3, 2), reply(request, byteArrayOf(3, 4), 3, 1))
        }
        // The assembler joins the data of every part of the reply to cmd 2 key 58.
        val operation = DecodingPacketOperation(ProtocolPacket(2, 58), DecodingPacketOperation.ByteArrayAssembler())

        val bytes = run(operation).timeout(5, TimeUnit.SECONDS).blockingFirst()

        // Parts with index 0, 2 and 1 arrive in that order and are joined by index: [1,2] + [3,4]
        // + [5,6].
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6), bytes)
    }

    @Test
    fun chunkedWriteGoesOutInPartsAndFailsOnARefusal() {
        answer = { request ->
            if (request.index == request.totalLength - 1) {
                listOf(reply(request, _CommonResponse.newBuilder().setResult(3).build().toByteArray()))
            } else {
                emptyList()
            }
        }
        val encoder = object : ChunkedPacketOperation.PacketEncoder {
            // Five bytes in chunks of at most two give three chunks: bytes 0–1, 2–3 and 4.
            override val totalLength = 5
            override val maxChunkSize = 2
            override val cmd: Byte = 2
            override val key: Byte = 59
            // Each byte's value is its position, so a chunk's data shows which slice it carried.
            override fun sliceBytes(start: Int, end: Int) = ByteArray(end - start) { (start + it).toByte() }
        }

        // With retryCount 0, the refusal fails the operation without a resend.
        run(CommonResponseOperation(encoder, retryCount = 0)).test()
            .awaitDone(5, TimeUnit.SECONDS)
            .assertError(WKOperationException::class.java)

        // Each chunk goes out once, numbered 0 to 2 with a total of 3.
        assertEquals(listOf(0 to 3, 1 to 3, 2 to 3), requests.map { it.index to it.totalLength })
        // The last chunk holds only byte 4.
        assertArrayEquals(byteArrayOf(4), requests[2].data)
    }
}
