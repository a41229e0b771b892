/*
 * Sits between a link's byte writer and the packet operations. sendPacket numbers and encodes each
 * packet, while received chunks go through FrameDecoder, which keeps partial frames between calls,
 * and whole packets are published to receiveSubject. Receiving starts as soon as the object is
 * built. After release, sends throw the stored exception and observePackets ends with it.
 */
package com.pritezo.wearkit.prototb.internal.packet.serialization

import com.polidea.rxandroidble3.exceptions.BleException
import com.pritezo.wearkit.base.operation.semaphore.ReleaseSemaphore
import com.pritezo.wearkit.base.utils.CRCUtil
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger

/**
 * Turns packets into frames on [writer] and the bytes that [writer] receives back into packets,
 * which go to [receiveSubject] (read on [ioScheduler], decoded in order on [computeExecutor]).
 *
 * A frame, numbers big-endian:
 * ```
 * 0      magic 0xA5
 * 1      flags: bit 0 ackReceived
 * 2      cmd
 * 3      key
 * 4      sequence (0..255)
 * 5..6   totalLength
 * 7..8   index
 * 9..10  payload length n (at most MAX_FRAME)
 * 11..   payload
 * 11+n   CRC-16 (CRCUtil) of bytes 1 until 11+n, 2 bytes
 * ```
 * Bytes that don't start a valid frame are skipped until the next magic byte.
 */
internal class PacketSerializerImpl(
    private val deviceMacAddress: String,
    private val writer: ProtocolWriter,
    computeExecutor: ExecutorService,
    ioScheduler: Scheduler,
    private val receiveSubject: PublishSubject<ProtocolPacket>,
) : PacketSerializer {

    private val sequence = AtomicInteger(0)
    private val decoder = FrameDecoder()

    /**
     * Set once by release and read by senders on other threads.
     */
    @Volatile
    private var releasedWith: BleException? = null
    /**
     * Never emits a packet; it exists only to carry the release error into observePackets.
     */
    private val released = PublishSubject.create<ProtocolPacket>()

    /**
     * observeOn delivers the chunks one at a time and in order, so the decoder sees the byte
     * stream in sequence.
     */
    private val receiveDisposable: Disposable = writer.observe()
        .subscribeOn(ioScheduler)
        .observeOn(Schedulers.from(computeExecutor))
        .subscribe({ bytes ->
            for (packet in decoder.decode(bytes)) {
                receiveSubject.onNext(packet)
            }
        }, {
            Timber.tag(TAG).w(it, "%s receive ended", deviceMacAddress)
        })

    override fun sendPacket(packet: ProtocolPacket, releaseSemaphore: ReleaseSemaphore) {
        releasedWith?.let { throw it }
        if (packet.sequence == ProtocolPacket.UNSET) {
            // Masked to one byte, so the 257th packet, counter 256, goes out as sequence 0.
            packet.sequence = sequence.getAndIncrement() and 0xFF
        }
        writer.write(encode(packet))
    }

    /**
     * A PublishSubject that has ended gives its error to late subscribers at once, so a call after
     * release fails immediately.
     */
    override fun observePackets(): Observable<ProtocolPacket> = Observable.merge(receiveSubject, released)

    override fun release(disconnectedException: BleException) {
        // A second release is ignored, so the first cause is kept.
        if (releasedWith != null) return
        releasedWith = disconnectedException
        receiveDisposable.dispose()
        released.onError(disconnectedException)
    }

    /**
     * Collects the received bytes and cuts complete frames out of them.
     */
    class FrameDecoder {
        /**
         * Holds bytes not yet consumed, which may be the start of a frame split across chunks.
         */
        private var buffer = ByteArray(0)

        @Synchronized
        fun decode(bytes: ByteArray): List<ProtocolPacket> {
            buffer += bytes
            val packets = ArrayList<ProtocolPacket>(1)
            var start = 0
            while (true) {
                while (start < buffer.size && buffer[start] != MAGIC) start++
                if (buffer.size - start < HEADER_SIZE) break
                val length = u16(buffer, start + 9)
                // A length over MAX_FRAME means this magic byte was a stray one; scanning resumes
                // one byte later.
                if (length > ProtocolPacket.MAX_FRAME) {
                    start++
                    continue
                }
                // Header, payload and CRC; a 20-byte payload gives 11 + 20 + 2 = 33.
                val frameSize = HEADER_SIZE + length + 2
                // The frame is incomplete; start stays at its magic byte so the bytes are kept for
                // the next chunk.
                if (buffer.size - start < frameSize) break
                // Covers flags through payload, 10 + length bytes; for a 20-byte payload that is
                // 30 bytes.
                val crc = CRCUtil.calcCrc16(buffer, start + 1, HEADER_SIZE - 1 + length) and 0xFFFF
                if (crc != u16(buffer, start + HEADER_SIZE + length)) {
                    // On a CRC mismatch the scan moves one byte on instead of dropping the whole
                    // frame length, so a real frame inside is still found.
                    start++
                    continue
                }
                packets += ProtocolPacket(
                    buffer[start + 2],
                    buffer[start + 3],
                    buffer.copyOfRange(start + HEADER_SIZE, start + HEADER_SIZE + length),
                    u16(buffer, start + 5),
                    u16(buffer, start + 7),
                ).also {
                    it.ackReceived = buffer[start + 1].toInt() and FLAG_ACK != 0
                    it.sequence = buffer[start + 4].toInt() and 0xFF
                }
                start += frameSize
            }
            // Bytes before start, such as parsed frames and skipped noise, are dropped; with no
            // magic byte left the buffer becomes empty.
            buffer = buffer.copyOfRange(start, buffer.size)
            return packets
        }
    }

    companion object {
        private const val TAG = "Pb#Serializer"
        private const val MAGIC = 0xA5.toByte()
        private const val HEADER_SIZE = 11
        private const val FLAG_ACK = 0x01

        /** The frame of [packet]; its sequence must be set. */
        fun encode(packet: ProtocolPacket): ByteArray {
            val data = packet.data
            // Throws IllegalArgumentException, because the length field could not describe a
            // larger payload.
            require(data.size <= ProtocolPacket.MAX_FRAME) { "payload of ${data.size} bytes" }
            val out = ByteArrayOutputStream(HEADER_SIZE + data.size + 2)
            out.write(MAGIC.toInt())
            out.write(if (packet.ackReceived) FLAG_ACK else 0)
            out.write(packet.cmd.toInt())
            out.write(packet.key.toInt())
            // write(Int) keeps only the low 8 bits, as with every single-byte field here.
            out.write(packet.sequence)
            writeU16(out, packet.totalLength)
            writeU16(out, packet.index)
            writeU16(out, data.size)
            out.write(data)
            val frame = out.toByteArray()
            // Everything after the magic byte is checked, and the CRC is appended high byte first.
            val crc = CRCUtil.calcCrc16(frame, 1, frame.size - 1)
            return frame + byteArrayOf((crc shr 8).toByte(), crc.toByte())
        }

        private fun writeU16(out: ByteArrayOutputStream, value: Int) {
            out.write(value shr 8)
            out.write(value)
        }

        /**
         * Reads big-endian; bytes 0x01 0x2C give 300.
         */
        private fun u16(bytes: ByteArray, offset: Int): Int =
            (bytes[offset].toInt() and 0xFF shl 8) or (bytes[offset + 1].toInt() and 0xFF)
    }
}
