package com.daltenix.eyeEar.helpers

/** A message queued for the session socket: text (sent as UTF-8 text) or binary audio. */
enum class MessageType { Text, Binary }

/** One entry taken from the outbound queue. */
class QueuedItem<T>(private val item: T) {
    fun value(): T = item
}

/** The generations of the speech session's connect attempts: the gate of ConnectionGate. */
typealias SessionGenerations = ConnectionGate

/** The 2-byte sequence of the audio frames; it wraps from 65535 to 0. */
object SequenceUtils {
    fun next(sequence: UShort): UShort = (sequence + 1u).toUShort()
}
