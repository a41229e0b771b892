/*
 * Splits an encoder's payload into chunks of at most maxChunkSize bytes and sends each chunk as
 * its own ProtocolPacket through the PacketProtocol. send returns a Completable that does nothing
 * until subscribed. concatMap then makes one chunk's send finish before the next begins, with an
 * optional pause between chunks. The packet field holds the encoder's cmd and key and takes the
 * sequence number of the last chunk sent.
 */
package com.pritezo.wearkit.prototb.internal.operation

import com.pritezo.wearkit.base.operation.Priority
import com.pritezo.wearkit.base.operation.semaphore.ReleaseSemaphore
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.packet.serialization.PacketProtocol
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

/**
 * Operation for sending data in chunks
 */
internal abstract class ChunkedPacketOperation<T>(
    private val encoder: PacketEncoder,
    private val priority: Priority = Priority.NORMAL,
    private val delayMs: Long = 5,
) : ProtocolOperation<T>() {

    init {
        require(delayMs >= 0) { "packetDelayMs must not be negative" }
    }

    val packet = ProtocolPacket(encoder.cmd, encoder.key)

    override fun definedPriority(): Priority {
        return priority
    }

    var sending = false

    /**
     * Open so subclasses can replace the blocking sleep used between chunks.
     */
    open fun delay(ms: Long) {
        Thread.sleep(ms)
    }

    fun send(releaseSemaphore: ReleaseSemaphore, protocol: PacketProtocol): Completable {
        val totalLength = encoder.totalLength
        val maxChunkSize = encoder.maxChunkSize

        val packetCount: Int
        // An empty payload still goes out as one packet, sliced with start 0 and end 0.
        if (totalLength == 0) {
            packetCount = 1
        } else {
            // Ceiling division: totalLength 10 with maxChunkSize 4 gives (10 + 3) / 4 = 3 packets,
            // covering bytes 0-4, 4-8 and 8-10.
            packetCount = (totalLength + maxChunkSize - 1) / maxChunkSize // Number of packets to be divided
        }

        return Observable.range(0, packetCount)
            .concatMap { currentIndex ->
                Observable.fromCallable {
                    val start = currentIndex * maxChunkSize
                    val end = minOf(maxChunkSize + start, totalLength)
                    val chunk = encoder.sliceBytes(start = start, end = end)
                    val packetChunk = ProtocolPacket(encoder.cmd, encoder.key, chunk, packetCount, currentIndex)
                    // Each chunk takes the value that sending has at the moment that chunk is
                    // built.
                    packetChunk.ackReceived = sending
                    protocol.sendPacket(packetChunk, releaseSemaphore)
                    if (currentIndex == packetCount - 1) {
                        packet.sequence = packetChunk.sequence
                    }
                    // Pause between chunks
                    if (delayMs > 0) {
                        // A failing or interrupted delay does not stop the remaining chunks.
                        try {
                            delay(delayMs)
                        } catch (e: Exception) {
                            // Delay failures are ignored
                        }
                    }
                }
            }
            .ignoreElements()
    }

    interface PacketEncoder {
        val totalLength: Int
        val maxChunkSize: Int
        val cmd: Byte
        val key: Byte

        fun sliceBytes(start: Int, end: Int): ByteArray
    }
}
