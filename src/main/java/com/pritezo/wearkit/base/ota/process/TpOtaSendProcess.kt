/*
 * Sends a file to a watch over BLE by preparing the TpOta GATT service and handing an I/O adapter
 * to OtaSender. send first requests an MTU and stores the resulting batch size. It then discovers
 * the service and records the write characteristic and the notification stream in
 * OtaIoAdapterImpl, and only then creates the sender, so the adapter is fully set before any
 * packet moves. The returned Observable emits whatever Int values the chosen OtaSender call emits,
 * and finishedSignal ends the notification subscription once that call terminates.
 * OtaIoAdapterImpl writes packets blockingly, choosing a single or long write by the stored batch
 * size.
 */
package com.pritezo.wearkit.base.ota.process

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.net.Uri
import com.polidea.rxandroidble3.NotificationSetupMode
import com.polidea.rxandroidble3.RxBleConnection
import com.polidea.rxandroidble3.exceptions.BleCharacteristicNotFoundException
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.wearkit.base.connector.BaseConnector
import com.pritezo.wearkit.base.connector.BleBaseConnection
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.DEFAULT_BATCH_SIZE
import com.pritezo.wearkit.base.mtu2batchSize
import com.pritezo.wearkit.base.ota.OtaFileType
import com.pritezo.wearkit.base.ota.OtaIoAdapter
import com.pritezo.wearkit.base.ota.OtaSender
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.UUID
import timber.log.Timber

/**
 * [OtaSendProcess] implementation based on TpOta
 */
class TpOtaSendProcess(
    private val context: Context,
    private val connector: BaseConnector<out BleBaseConnection>,
) : OtaSendProcess {

    companion object {
        const val TAG = "TpOta"

        /**
         * Maps each Type to either a platform file sent through sendOtaFile or a custom file whose
         * otaFileType is passed to sendCustomFile; LOGO throws here, so callers must reject it
         * first, as send does.
         */
        fun spec(type: OtaSendProcess.Type): Spec {
            return when (type) {
                OtaSendProcess.Type.OTA -> Spec(true, OtaFileType.FIRMWARE)
                OtaSendProcess.Type.DIAL -> Spec(true, OtaFileType.WATCHFACE)
                OtaSendProcess.Type.SPORT_UI -> Spec(true, OtaFileType.SPORT)
                OtaSendProcess.Type.GAME_UI -> Spec(true, OtaFileType.GAME)
                OtaSendProcess.Type.MUSIC -> Spec(false, OtaFileType.LOCAL_MUSIC_MP3)
                OtaSendProcess.Type.MAP -> Spec(false, OtaFileType.OFFLINE_MAP)
                OtaSendProcess.Type.EPO -> Spec(false, OtaFileType.GPS_EPO)
                OtaSendProcess.Type.AI_DIAL_IMAGE -> Spec(false, OtaFileType.WATCHFACE_PREVIEW_JPG)
                OtaSendProcess.Type.LOGO -> throw UnsupportedOperationException("TpOta does not support LOGO")
            }
        }

        class Spec(val isPlatformFile: Boolean, val otaFileType: Int)
    }

    override fun send(type: OtaSendProcess.Type, srcUri: Uri, dstName: String, dstIndex: Int?): Observable<Int> {
        // LOGO is rejected here so it fails as an error item instead of spec throwing later inside
        // the stream.
        if (type == OtaSendProcess.Type.LOGO) {
            return Observable.error(UnsupportedOperationException("TpOta does not support LOGO"))
        }
        // Without a live connection the stream errors at once with BleDisconnectedException.
        val rxBleConnection = connector.connection?.rxBleConnection
            ?: return Observable.error(BleDisconnectedException())
        val mUuidServiceTpOta = UUID.fromString("00009966-3c17-d293-8e48-14fe2e4da212")
        val mUuidWrite = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb")
        val mUuidNotify = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb")

        val otaIoAdapter = OtaIoAdapterImpl(connector, rxBleConnection)

        // A failed MTU request does not fail the send; the batch size falls back to
        // DEFAULT_BATCH_SIZE.
        val mtuSingle = rxBleConnection.requestMtu(515)
            .map { it.mtu2batchSize() }
            .onErrorReturnItem(DEFAULT_BATCH_SIZE)
        // Ends the notification subscription once sending has finished
        val finishedSignal = PublishSubject.create<Unit>()
        return mtuSingle
            .flatMap {
                // Stored before any write, since sendPacket reads it to pick between a single and
                // a long write.
                otaIoAdapter.mtuMaxBatchSize = it
                rxBleConnection.discoverServices()
            }
            .flatMap { it.getService(mUuidServiceTpOta) }
            .flatMapObservable { tpOtaService ->
                val writeCharacteristic = tpOtaService.getCharacteristic(mUuidWrite)
                    ?: throw BleCharacteristicNotFoundException(mUuidWrite)
                otaIoAdapter.mainWriteCharacteristic = writeCharacteristic

                val notifyCharacteristic = tpOtaService.getCharacteristic(mUuidNotify)
                    ?: throw BleCharacteristicNotFoundException(mUuidNotify)

                // The map assigns the notify stream before the next flatMap builds the sender, so
                // receivePacket never reads an uninitialized lateinit property; takeUntil ends the
                // notification subscription when the send finishes.
                rxBleConnection.setupNotification(notifyCharacteristic, NotificationSetupMode.DEFAULT)
                    .map { notifyObservable -> otaIoAdapter.mainNotifyObservable = notifyObservable }
                    .takeUntil(finishedSignal)
            }
            .flatMap {
                val ota = OtaSender.newInstance(context, otaIoAdapter)
                val spec = spec(type)
                // Platform files go through sendOtaFile without a file type, while custom files
                // pass the otaFileType from spec.
                val sendObservable = if (spec.isPlatformFile) {
                    ota.sendOtaFile(srcUri, dstName, dstIndex)
                } else {
                    ota.sendCustomFile(srcUri, spec.otaFileType, dstName, dstIndex)
                }
                // doFinally runs on completion, error or disposal, so notifications are torn down
                // in every case.
                sendObservable.doFinally { finishedSignal.onNext(Unit) }
            }
    }

    class OtaIoAdapterImpl(
        private val connector: BaseConnector<*>,
        private val rxBleConnection: RxBleConnection,
    ) : OtaIoAdapter {

        /**
         * These fields are set from Rx callbacks in send and read by the sender's calls, so they
         * are volatile for visibility across threads.
         */
        @Volatile
        lateinit var mainWriteCharacteristic: BluetoothGattCharacteristic

        @Volatile
        lateinit var mainNotifyObservable: Observable<ByteArray>

        @Volatile
        var mtuMaxBatchSize: Int = DEFAULT_BATCH_SIZE

        override fun getState(): Boolean {
            // Only CONNECTED counts as connected; every other state reports false.
            return connector.state == ConnectorState.CONNECTED
        }

        override fun observeState(): Observable<Boolean> {
            return connector.observeState().map { it == ConnectorState.CONNECTED }
        }

        /**
         * Must only be called after send has assigned mainNotifyObservable; earlier access throws
         * UninitializedPropertyAccessException.
         */
        override fun receivePacket(): Observable<ByteArray> {
            return mainNotifyObservable.doOnNext {
                Timber.tag(TAG).i("Receive Data:${BytesUtil.bytes2HexStr(it)}")
            }
        }

        override fun sendPacket(bytes: ByteArray) {
            Timber.tag(TAG).i("Send Data:${BytesUtil.bytes2HexStr(bytes)}")
            // Either branch blocks the calling thread until the write finishes. Larger packets are
            // split by the long write: with a batch size of 244, a 600-byte packet goes out as
            // writes of 244, 244 and 112 bytes.
            if (bytes.size <= mtuMaxBatchSize) {
                rxBleConnection.writeCharacteristic(mainWriteCharacteristic, bytes).blockingGet()
            } else {
                rxBleConnection.createNewLongWriteBuilder()
                    .setBytes(bytes)
                    .setCharacteristic(mainWriteCharacteristic)
                    .setMaxBatchSize(mtuMaxBatchSize)
                    .build()
                    .ignoreElements().blockingAwait()
            }
        }
    }
}
