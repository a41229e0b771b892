/*
 * Streams raw debug log notifications from the device to subscribers of the public flowable,
 * wrapped as FcDebugLogData. startLogTransfer cancels any earlier transfer and resets the sequence
 * counter. It then creates a flowable whose emitter is captured when something subscribes,
 * discovers the service and subscribes to its notify characteristic. Each packet is wrapped and
 * pushed into that emitter, so packets that arrive before anyone subscribes are dropped.
 * stopLogTransfer disposes the BLE subscription, which completes the current subscriber, and only
 * then drops the emitter.
 */
package com.pritezo.fitcloud.sdk.v2.log

import com.polidea.rxandroidble3.NotificationSetupMode
import com.polidea.rxandroidble3.RxBleConnection
import com.polidea.rxandroidble3.exceptions.BleCharacteristicNotFoundException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.v2.ota.FcACKTypeInfo
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.FlowableEmitter
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import timber.log.Timber

class DebugLogManager(private val connector: FcConnectorImpl) : FcDebugModeLogFeature {
    private var transferDisposable: Disposable? = null
    private val sequenceCounter = AtomicLong(0)
    /**
     * Replaced on every startLogTransfer, so callers must read it after that call; each new
     * subscription overwrites emitter, so only the latest subscriber receives packets.
     */
    override var flowable: Flowable<FcDebugLogData>? = null
    private var emitter: FlowableEmitter<FcDebugLogData>? = null
    private var connection: RxBleConnection? = null

    companion object {
        private const val TAG = "Fc#LogManager"

        private val SERVICE_UUID: UUID =
            UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")

        private val CHARACTERISTIC_UUID: UUID =
            UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    }

    override
    fun startLogTransfer() {
        transferDisposable?.dispose()
        transferDisposable = null

        // Reset sequence counter
        sequenceCounter.set(0)

        // Create flowable for data emission
        flowable = Flowable.create<FcDebugLogData>({ emitter ->
            this.emitter = emitter
        }, BackpressureStrategy.LATEST)

        val internalConn = connector.connector.connection ?: return
        val rxBleConn = internalConn.rxBleConnection
        connection = rxBleConn

        // The rxBleConnection property of the connection is used without a null check here.
        transferDisposable = rxBleConn!!
            .discoverServices()
            .flatMap { it.getService(SERVICE_UUID) }
            .flatMapObservable { service ->
                // Get notify characteristic for receiving data
                val characteristic = service.getCharacteristic(CHARACTERISTIC_UUID)
                    ?: throw BleCharacteristicNotFoundException(CHARACTERISTIC_UUID)

                // Setup notifications for receiving debug log data
                connection!!.setupNotification(characteristic, NotificationSetupMode.DEFAULT)
            }
            .flatMap { it }
            .observeOn(Schedulers.single())
            .doOnNext { data ->
                val sequence = sequenceCounter.incrementAndGet()
                val logData = FcDebugLogData(
                    ackType = FcACKTypeInfo.OTA_UPGRADE_ING,
                    data = data,
                    sequence = sequence,
                    timestamp = System.currentTimeMillis()
                )

                // Emit the received data
                emitter?.onNext(logData)
            }
            .doOnError { e ->
                Timber.tag(TAG).w(e)
                emitter?.onError(e)
            }
            .doOnComplete {
                emitter?.onComplete()
            }
            .doOnDispose {
                // When stopLogTransfer or a restart disposes the chain, this completes the
                // subscriber while the emitter is still set.
                emitter?.onComplete()
            }
            .onErrorComplete() // Continue on error, don't propagate
            .subscribe()
    }

    override
    fun stopLogTransfer() {
        // The dispose has to come before clearing emitter; otherwise doOnDispose would find null
        // and the subscriber would never be completed.
        transferDisposable?.dispose()
        transferDisposable = null
        emitter = null
        sequenceCounter.set(0)
    }
}
