/*
 * Sends an OTA file to the connected watch over BLE and reports percent progress. execute asks for
 * a larger MTU to size write batches, finds the OTA service with its write and notify
 * characteristics, and then hands a PriteZoOtaIo adapter to OtaSender, which drives the transfer.
 * execute fills the adapter's batchSize, write characteristic and notification stream before
 * OtaSender is created. A subject fires when sending ends, and this ends the notification
 * subscription.
 */
package com.pritezo.fitcloud.sdk.v2.dfu

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.net.Uri
import com.polidea.rxandroidble3.NotificationSetupMode
import com.polidea.rxandroidble3.RxBleConnection
import com.polidea.rxandroidble3.exceptions.BleCharacteristicNotFoundException
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.download.ProgressResult
import com.pritezo.wearkit.base.mtu2batchSize
import com.pritezo.wearkit.base.ota.OtaIoAdapter
import com.pritezo.wearkit.base.ota.OtaSender
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.File
import java.util.UUID
import kotlin.jvm.Volatile
import timber.log.Timber

class PriteZoDfuProcessor(private val context: Context, private val connector: FcConnectorImpl) : NoTransportDfuProcessor {

    companion object {
        private const val TAG = "Fc#DfuProcessPriteZo"

        private val U_OTA_SERVICE_UUID = UUID.fromString("00009966-3c17-d293-8e48-14fe2e4da212")
        private val U_OTA_W_UUID = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb")
        private val U_OTA_N_UUID = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb")
    }

    override fun execute(
        file: File,
        device: BluetoothDevice,
        isText: Boolean
    ): Observable<ProgressResult<Boolean>> {
        // With no live connection the call fails at once with BleDisconnectedException, and no MTU
        // request or discovery is attempted.
        val connection = connector.connector.getConnection()
        val rxBleConnection = connection?.rxBleConnection
        if (rxBleConnection == null) {
            return Observable.error(BleDisconnectedException())
        }

        val otaIo = PriteZoOtaIo(connector, rxBleConnection)
        val finishedSignal = PublishSubject.create<Unit>()

        return rxBleConnection
            .requestMtu(515)
            .map { it.mtu2batchSize() }
            .onErrorReturnItem(20)
            .flatMap {
                otaIo.batchSize = it
                rxBleConnection.discoverServices()
            }
            .flatMap {
                it.getService(U_OTA_SERVICE_UUID)
            }
            .flatMapObservable {
                val wChar = it.getCharacteristic(U_OTA_W_UUID)
                    ?: throw BleCharacteristicNotFoundException(U_OTA_W_UUID)
                otaIo.mainWriteCharacteristic = wChar

                val nChar = it.getCharacteristic(U_OTA_N_UUID)
                    ?: throw BleCharacteristicNotFoundException(U_OTA_N_UUID)
                // Keep the notification set up until the OTA transfer has finished
                rxBleConnection.setupNotification(nChar, NotificationSetupMode.DEFAULT).map {
                    // The notification stream must be stored before OtaSender is created, because
                    // receivePacket reads this lateinit field. The map emits Unit, so each emitted
                    // notification setup starts one OTA send.
                    otaIo.mainNotifyObservable = it
                }.takeUntil(finishedSignal)
            }
            .flatMap {
                val otaSender = OtaSender.newInstance(context, otaIo)
                otaSender.sendOtaFile(Uri.fromFile(file))
                    .doFinally {
                        // doFinally runs on completion, on error or on disposal, so the
                        // notification subscription ends in every case.
                        finishedSignal.onNext(Unit)
                    }
                    .map {
                        // Only a value of exactly 100 marks the result done, so 57 reports
                        // progress with done set to false.
                        ProgressResult(it, it == 100)
                    }
            }
    }

    /**
     * Nothing is kept between calls, because each execute builds its own adapter and subject.
     */
    override fun release() {
    }

    class PriteZoOtaIo(
        private val connector: FcConnectorImpl,
        private val rxBleConnection: RxBleConnection,
    ) : OtaIoAdapter {

        /**
         * These fields are assigned inside execute's Rx chain and read by OtaSender's calls.
         * Reading one before it is assigned throws UninitializedPropertyAccessException.
         */
        @Volatile
        lateinit var mainWriteCharacteristic: BluetoothGattCharacteristic

        @Volatile
        lateinit var mainNotifyObservable: Observable<ByteArray>

        @Volatile
        var batchSize = 20

        override fun getState(): Boolean {
            return connector.connector.getState() == ConnectorState.CONNECTED
        }

        override fun observeState(): Observable<Boolean> {
            return connector.connector.observeState().map { it == ConnectorState.CONNECTED }
        }

        override fun receivePacket(): Observable<ByteArray> {
            return mainNotifyObservable.doOnNext {
                Timber.tag(TAG).i("Receive Data:" + BytesUtil.bytes2HexStr(it))
            }
        }

        override fun sendPacket(bytes: ByteArray) {
            Timber.tag(TAG).i("Send Data:" + BytesUtil.bytes2HexStr(bytes))
            // Both paths block the calling thread until the write finishes, and both rethrow write
            // errors. With batchSize 20, an 18-byte packet goes out as one write, while a 100-byte
            // packet goes through a long write of five 20-byte batches.
            if (bytes.size <= batchSize) {
                rxBleConnection.writeCharacteristic(mainWriteCharacteristic, bytes).blockingGet()
            } else {
                val setup = rxBleConnection.createNewLongWriteBuilder()
                    .apply {
                        this.setBytes(bytes)
                        this.setCharacteristic(mainWriteCharacteristic)
                        this.setMaxBatchSize(batchSize)
                    }.build()
                // ignoreElements drops the per-batch emissions and waits only for the whole long
                // write to complete.
                setup.ignoreElements().blockingAwait()
            }
        }
    }
}
