package com.pritezo.fitcloud.sdk.v2.ota

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Sequentially requests data in blocks of at most [chunkSize] bytes.
 *
 * Each chunk is requested individually via the [requestChunk] lambda, which
 * receives the starting offset and the maximum number of bytes to read and should
 * return an [Observable] that emits the requested data. Only the first emission of
 * each request is used.
 *
 * When [size] is positive, requesting stops once [size] bytes have been received or
 * an empty chunk arrives. Otherwise it stops after a chunk smaller than [chunkSize].
 * It also stops when [requestChunk] completes without emitting, or when the
 * downstream disposes.
 *
 * @param size Total number of bytes to request, or a non-positive value if unknown.
 * @param chunkSize Maximum number of bytes to request per chunk.
 * @param requestChunk Function returning an Observable that emits at most
 *        the given number of bytes starting from the given offset.
 * @return Observable emitting each received chunk.
 */
fun chunked(
    size: Long,
    chunkSize: Int,
    requestChunk: (offset: Long, length: Int) -> Observable<ByteArray>
): Observable<ByteArray> {
    require(chunkSize > 0) { "chunkSize must be positive" }
    // defer gives each subscriber its own offset and flags, so a resubscription starts again at
    // offset 0. repeatUntil then asks for the next chunk until the stream completes or is
    // disposed.
    return Observable.defer {
        var offset = 0L
        var completed = false
        // Atomic because doOnDispose may run on a different thread from the requests.
        val disposed = AtomicBoolean(false)

        fun nextChunk(): ObservableSource<ByteArray> {
            // Guards the extra pass repeatUntil may make, so that no request is issued after the
            // end.
            if (completed || disposed.get()) return Observable.empty()
            var bytes = chunkSize
            if (size > 0) {
                val remaining = size - offset
                if (remaining <= 0) {
                    completed = true
                    return Observable.empty()
                }
                // Example: size 10, chunkSize 4, offset 8 gives a 2-byte request. The result never
                // exceeds chunkSize, so toInt cannot overflow.
                bytes = minOf(bytes.toLong(), remaining).toInt()
            }
            // take(1) drops later emissions. A request that completes empty marks the end. With
            // unknown size, chunkSize 4 and 8 bytes in total, the third request returns empty or
            // completes, and that stops the loop.
            return requestChunk(offset, bytes).take(1).doOnNext { data ->
                offset += data.size
                completed = if (size > 0) {
                    // Known size: done on an empty chunk or once everything has arrived.
                    data.isEmpty() || offset >= size
                } else {
                    // Unknown size: a chunk shorter than requested marks the end.
                    data.size < chunkSize
                }
            }.switchIfEmpty(Observable.defer { completed = true; Observable.empty() })
        }

        // Keep requesting chunks until completed or the downstream disposes.
        Observable.defer { nextChunk() }.repeatUntil { completed || disposed.get() }
            .doOnDispose { disposed.set(true) }
    }
}
