/*
 * Runs a firmware upgrade through an OtaManager2 handler and reports it as an Observable of
 * progress results. Each subscription reads the whole file into memory, attaches AckConsumer to
 * the handler's result stream, and sends the file with sendOtaFile. AckConsumer turns
 * acknowledgements into progress, success or error signals. RetryFunction handles transfer
 * failures: it retries after BLE disconnects and otherwise reports an error to the same emitter.
 * Both subscriptions share one CompositeDisposable tied to the emitter, so disposing the
 * downstream cancels them together.
 */
package com.pritezo.fitcloud.sdk.v2.ota

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.net.Uri
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.fitcloud.sdk.exception.FcDfuException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.v2.dfu.DfuProcess
import com.pritezo.wearkit.base.download.ProgressResult
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import org.reactivestreams.Publisher
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.Pair

class OtaDfuProcess(private val context: Context, connector: FcConnectorImpl) : DfuProcess {

    companion object {
        const val TAG = "Fc#OtaDfuProcess"
    }

    private var handler: OtaManager2?

    init {
        handler = OtaManager2(connector)
    }

    override fun release() {
        handler?.release()
        handler = null
    }

    override fun upgrade(
        file: File,
        device: BluetoothDevice,
        force: Boolean
    ): Observable<ProgressResult<Boolean>> {
        // Work starts per subscriber, so each subscription runs its own transfer with its own
        // emitter.
        return Observable.create {
            upgrade(file, it)
        }
    }

    private fun upgrade(file: File, emitter: ObservableEmitter<ProgressResult<Boolean>>) {
        // After release the handler is null, and the method returns before subscribing to
        // anything.
        val localHandler = handler ?: return
        val disposables = CompositeDisposable()
        emitter.setDisposable(disposables)
        // The ack consumer is attached before sendOtaFile is called, so it is in place before the
        // transfer starts.
        localHandler.resetResultSubject()?.subscribe(AckConsumer(emitter))?.let { disposables.add(it) }

        val ota = OtaFile()
        ota.file = OtaParser.readBytesFromUri(Uri.fromFile(file), context)!!
        val transfers = localHandler.sendOtaFile(ota)
        // Pair each error with its attempt number before deciding whether to retry
        val retryWhen = transfers?.retryWhen { errors ->
            errors.zipWith(Flowable.range(1, Int.MAX_VALUE)) { error, count -> Pair(error, count) }
                .flatMap(RetryFunction(this, emitter))
        }
        val doOnError = retryWhen?.doOnError({ error ->
            Timber.tag(TAG).w(error, "upgrade terminated with error")
        })
        // The callbacks are empty because results reach the caller only through the emitter, which
        // AckConsumer and RetryFunction feed.
        doOnError?.subscribe({ }, { })?.let { disposables.add(it) }

    }

    private class AckConsumer(private val emitter: ObservableEmitter<ProgressResult<Boolean>>) :
        Consumer<Any> {
        override fun accept(o: Any) {
            val resultData = o as FcResultData
            onAck(resultData)
        }

        /**
         * OTA_UPGRADE_NONE is ignored, and OTA_UPGRADE_ING forwards its progress.
         * OTA_UPGRADE_SUCCESS emits 100 with true and completes. Every other type ends the stream
         * with an otaError carrying that type's value and name.
         */
        private fun onAck(resultData: FcResultData) {
            Timber.tag(TAG).d(resultData.ackType.name + "(" + resultData.ackType.value + ")")
            when (resultData.ackType) {
                FcACKTypeInfo.OTA_UPGRADE_NONE -> {}
                FcACKTypeInfo.OTA_UPGRADE_SUCCESS -> {
                    emitter.onNext(ProgressResult(100,true))
                    emitter.onComplete()
                }
                FcACKTypeInfo.OTA_UPGRADE_ING ->
                    emitter.onNext(ProgressResult(resultData.progress))
                else -> {
                    emitter.tryOnError(FcDfuException.otaError(resultData.ackType.value, resultData.ackType.name))
                }
            }
        }
    }

    private class RetryFunction(
        private val process: OtaDfuProcess,
        private val emitter: ObservableEmitter<ProgressResult<Boolean>>
    ) :
        Function<Pair<Throwable, Int>, Publisher<out Long>> {
        /**
         * A BleDisconnectedException on attempts 1 to 11 refreshes the connection and returns a
         * 5000 ms timer, whose tick makes retryWhen resubscribe. Attempt 12 or later reports
         * OTA_UNKNOWN, and other errors report OTA_ACK_OTHER_ERROR. Both of these also return the
         * error, which ends the retried stream. For example, eleven disconnects give eleven
         * retries.
         */
        override fun apply(o: Pair<Throwable, Int>): Publisher<out Long> {
            val error = o.first
            val retryCount = o.second
            Timber.tag(TAG).w("error = $error  retryCount = $retryCount")
            if (error is BleDisconnectedException && retryCount < 12) {
                val manager = process.handler
                manager?.refreshConnection()
                return Flowable.timer(5000, TimeUnit.MILLISECONDS)
            } else if (retryCount >= 12) {
                emitter.tryOnError(
                    FcDfuException.otaError(
                        FcACKTypeInfo.OTA_UNKNOWN.value,
                        FcACKTypeInfo.OTA_UNKNOWN.name
                    )
                )
                return Flowable.error<Long>(error)
            } else {
                emitter.tryOnError(
                    FcDfuException.otaError(
                        FcACKTypeInfo.OTA_ACK_OTHER_ERROR.value,
                        FcACKTypeInfo.OTA_ACK_OTHER_ERROR.name
                    )
                )
                return Flowable.error<Long>(error)
            }
        }
    }
}
