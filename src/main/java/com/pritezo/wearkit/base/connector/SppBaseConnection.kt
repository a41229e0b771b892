package com.pritezo.wearkit.base.connector

import android.bluetooth.BluetoothSocket
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.IOException

/**
 * A Bluetooth Classic SPP link: an open RFCOMM socket. A failed read or write closes it.
 */
open class SppBaseConnection(params: Params) : BaseConnection(params.deviceMacAddress) {

    class Params(
        val deviceMacAddress: String,
        val socket: BluetoothSocket,
    )

    /** Makes the connection of a kit from the link's parameters. */
    fun interface Factory<T : SppBaseConnection> {
        fun create(params: Params): T
    }

    val socket: BluetoothSocket = params.socket

    private val closed = PublishSubject.create<Throwable>()

    /** Emits once, with the failure, when the link is lost. */
    fun observeClosed(): Observable<Throwable> = closed.take(1)

    /**
     * Writes the bytes to the socket, blocking until they are handed over.
     * @throws SppIOException when the write fails; the link is then lost.
     */
    @Throws(SppIOException::class)
    fun writeData(data: ByteArray) {
        try {
            val out = socket.outputStream
            out.write(data)
            out.flush()
        } catch (e: IOException) {
            val error = SppIOException("write failed", e)
            onLost(error)
            throw error
        }
    }

    fun onLost(error: Throwable) {
        closed.onNext(error)
    }

    override fun release(disconnectedException: com.polidea.rxandroidble3.exceptions.BleException) {
        runCatching { socket.close() }
    }

    companion object {
        /**
         * Reads the socket on an I/O thread, emitting what each read returns (at most [bufferSize]
         * bytes), until the socket fails or the subscription ends.
         */
        fun createReadObservable(connection: SppBaseConnection, bufferSize: Int): Observable<ByteArray> {
            return Observable.create<ByteArray> { emitter ->
                val input = connection.socket.inputStream
                val buffer = ByteArray(bufferSize)
                try {
                    while (!emitter.isDisposed) {
                        val count = input.read(buffer)
                        if (count < 0) throw IOException("end of stream")
                        if (count > 0) emitter.onNext(buffer.copyOf(count))
                    }
                } catch (e: IOException) {
                    val error = SppIOException("read failed", e)
                    connection.onLost(error)
                    emitter.tryOnError(error)
                }
            }.subscribeOn(Schedulers.io())
        }
    }
}
