/*
 * Sends one fixed packet and gathers the matching responses, which may come in several fragments,
 * into one decoded value. On each attempt, runProtocol resets the packet, listens for responses
 * that match it while sending it, and applies a timeout. It retries only after a timeout and feeds
 * the fragments to DecodingEmitterWrapper. The wrapper validates each fragment, checks that the
 * fragments agree on the total count, and passes them to a PacketDecoder. AssemblingDecoder joins
 * the raw bytes through ByteArrayAssembler, while SparsePacketDecoder parses each fragment and
 * merges the parsed parts.
 */
package com.pritezo.wearkit.prototb.internal.operation

import android.util.SparseArray
import com.pritezo.wearkit.base.operation.Priority
import com.pritezo.wearkit.base.operation.emitter.QueueBaseEmitterWrapper
import com.pritezo.wearkit.base.operation.semaphore.ReleaseSemaphore
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.packet.serialization.PacketProtocol
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.exceptions.Exceptions
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class DecodingPacketOperation<T>(
    val packet: ProtocolPacket,
    val decoder: PacketDecoder<T>,
    priority: Priority = Priority.NORMAL,
    val retryCount: Long = 1L,
    val timeoutMillis: Long = 5000L,
) : RequestOperation<T>(priority) {

    override fun buildPacket(): ProtocolPacket {
        return packet
    }

    override fun runProtocol(
        emitter: ObservableEmitter<T>,
        releaseSemaphore: ReleaseSemaphore,
        protocol: PacketProtocol
    ) {
        val wrapper = DecodingEmitterWrapper(emitter, releaseSemaphore, decoder)

        // The retry predicate sets this before the Single is subscribed again, so the next
        // prepareRequest call sees true only on attempts that follow a timeout.
        var isRetry = false
        Single.create<ProtocolPacket> {
            prepareRequest(isRetry, it)
        }.flatMapObservable { packet ->
            listenObservable(protocol.responses().filter { it.matches(packet) }) {
                protocol.send(packet, releaseSemaphore)
            }.timeout(this@DecodingPacketOperation.timeoutMillis, TimeUnit.MILLISECONDS)
        }.retry(retryCount) {
            (it is TimeoutException).also { bool -> isRetry = bool }
        }.subscribe(wrapper)
    }

    private fun prepareRequest(isRetry: Boolean, emitter: SingleEmitter<ProtocolPacket>) {
        // The same packet object is reused on every attempt, so these fields are written again
        // each time.
        packet.ackReceived = isRetry
        packet.sequence = -1
        emitter.onSuccess(packet)
    }

    class DecodingEmitterWrapper<T>(
        emitter: ObservableEmitter<T>,
        releaseSemaphore: ReleaseSemaphore,
        private val decoder: PacketDecoder<T>
    ) : QueueBaseEmitterWrapper<ProtocolPacket, T>(emitter, releaseSemaphore) {

        /**
         * This is taken from the fragment at index 0. If a later index arrives first, it is still
         * 0, and a nonzero totalLength fails the count check.
         */
        private var expectedCount = 0

        override fun onNext(packet: ProtocolPacket) {
            try {
                handlePacket(packet)
            } catch (e: Exception) {
                // Fatal errors are rethrown, and every other failure, including a count mismatch
                // or a decoder error, ends the stream through onError.
                Exceptions.throwIfFatal(e)
                onError(e)
            }
        }

        private fun handlePacket(packet: ProtocolPacket) {
            try {
                packet.validate()
            } catch (e: Exception) {
                // A fragment that fails validation ends the stream before it reaches the decoder.
                onError(e)
                return
            }
            synchronized(this) {
                if (packet.index == 0) {
                    expectedCount = packet.totalLength
                } else {
                    // For example, index 0 with totalLength 3 sets 3, and a later fragment
                    // reporting 4 throws.
                    if (packet.totalLength != expectedCount) {
                        throw IllegalStateException("UnMatched packet count")
                    }
                }
                val t = decoder.decode(packet)
                // The decoder returns null until it has every fragment. The first non-null result
                // is emitted once, and the stream then completes.
                if (t != null) {
                    emitter.onNext(t)
                    onComplete()
                }
            }
        }
    }

    interface PacketDecoder<out T> {
        fun decode(packet: ProtocolPacket): T?
        fun reset()
    }

    abstract class AssemblingDecoder<T> : PacketDecoder<T> {

        private val assembler = ByteArrayAssembler()

        override fun decode(packet: ProtocolPacket): T? {
            val bytes = assembler.decode(packet)
            if (bytes != null) {
                return parseBytes(bytes)
            }
            return null
        }

        abstract fun parseBytes(bytes: ByteArray): T

        override fun reset() {
            assembler.reset()
        }
    }

    abstract class SparsePacketDecoder<T> : PacketDecoder<T> {

        /**
         * Keyed by fragment index, so a repeated index overwrites its entry and size() counts
         * distinct indices.
         */
        private val packets = SparseArray<T>(10)

        override fun decode(packet: ProtocolPacket): T? {
            packets.put(packet.index, parseBytes(packet.data))
            // With totalLength 3, fragments 0, 1 and 2 in any order produce the result on the
            // third distinct index.
            if (packets.size() >= packet.totalLength) {
                return buildResult(packets)
            }
            return null
        }

        abstract fun parseBytes(bytes: ByteArray): T

        abstract fun buildResult(packets: SparseArray<T>): T

        override fun reset() {
            packets.clear()
        }
    }

    class ByteArrayAssembler : PacketDecoder<ByteArray> {
        /**
         * Sum of the stored fragment sizes in bytes, used to size the combined array.
         */
        private var totalLength: Int = 0
        private val packets: SparseArray<ByteArray> = SparseArray(10)

        override fun decode(packet: ProtocolPacket): ByteArray? {
            val oldArray = packets.get(packet.index)
            // A repeated index replaces its bytes. If index 1 first brings 10 bytes and then 12,
            // subtracting 10 and adding 12 leaves it counting 12.
            if (oldArray != null) {
                totalLength -= oldArray.size
            }
            packets.put(packet.index, packet.data)
            totalLength += packet.data.size

            if (packets.size() >= packet.totalLength) {
                val combinedBytes = ByteArray(totalLength)
                var offset = 0

                // Copies the fragments in index order. If the stored indices are 0, 1 and 5 for a
                // totalLength of 3, index 2 is missing and this throws.
                for (i in 0 until packet.totalLength) {
                    packets[i]?.let {
                        System.arraycopy(it, 0, combinedBytes, offset, it.size)
                        offset += it.size
                    } ?: throw IllegalStateException("Miss packet at index $i")
                }
                return combinedBytes
            }
            return null
        }

        override fun reset() {
            packets.clear()
            totalLength = 0
        }
    }

}
