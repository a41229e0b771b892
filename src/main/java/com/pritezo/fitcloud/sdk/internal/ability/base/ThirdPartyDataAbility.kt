/*
 * Runs a separate BLE data channel on a dedicated GATT service, alongside the main watch protocol.
 * A subscription to the connector state opens the channel on CONNECTED and closes it on any other
 * state. Opening it means discovering services, caching the write characteristic and enabling
 * notifications on the notify characteristic. Incoming notifications are split into frames, and
 * each frame's payload goes to a shared subject that observers read as STAR_BURST data. Outgoing
 * payloads are framed with a rising sequence number and written either in one write or as a long
 * write split to the connection's batch size.
 */
package com.pritezo.fitcloud.sdk.internal.ability.base

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.polidea.rxandroidble3.NotificationSetupMode
import com.polidea.rxandroidble3.RxBleDeviceServices
import com.polidea.rxandroidble3.exceptions.BleCharacteristicNotFoundException
import com.pritezo.fitcloud.sdk.apis.ability.base.FcDeviceAbility
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.connection.FcConnection
import com.pritezo.fitcloud.sdk.model.FcThirdPartyData
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.utils.BytesUtil
import com.pritezo.fitcloud.sdk.v2.features.FcFeature
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.subjects.PublishSubject
import timber.log.Timber
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

class ThirdPartyDataAbility(
    private val connector: FcConnectorImpl,
) : FcDeviceAbility, FcFeature {

    /**
     * This is a hot subject, so observers get only the payloads that arrive after they subscribe.
     */
    private val payloadSubject = PublishSubject.create<ByteArray>()
    /**
     * The sequence starts at 0 and is shared by every send for the life of this object; it is not
     * reset when the channel restarts.
     */
    private val sequence = AtomicInteger(0)

    /**
     * Both the volatile channel and characteristic fields are set on Rx callback threads and read
     * from callers' threads.
     */
    @Volatile
    private var channelDisposable: Disposable? = null

    @Volatile
    private var writeCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Kotlin property initializers run in declaration order, so the subject, counter and channel
     * fields already exist if the state stream emits during construction. distinctUntilChanged
     * keeps a repeated CONNECTED from starting the channel twice.
     */
    private val stateDisposable = connector.observerConnectorState()
        .map(ConnectedStateMapper)
        .distinctUntilChanged()
        .subscribe({
            if (it) {
                startChannel()
            } else {
                stopChannel()
            }
        }, IgnoreErrorConsumer)

    internal fun startChannel() {
        // The guard applies only while a subscription is still live; a null field, or a stream
        // that ended in an error, lets a new start go ahead.
        if (channelDisposable?.isDisposed == false) {
            return
        }
        val connection = connector.connector.connection ?: run {
            Timber.tag(TAG).w("startChannel: connection is null")
            return
        }
        // The write characteristic is cached inside the map step, before the notification is set
        // up. If the notify characteristic is missing, the write characteristic still stays
        // cached.
        channelDisposable = connection.rxBleConnection
            .discoverServices()
            .flatMap(ServiceLookup)
            .map { service ->
                val writeChar = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID)
                    ?: throw BleCharacteristicNotFoundException(WRITE_CHARACTERISTIC_UUID)
                // The write type is set on the cached characteristic object, which later writes
                // that pass this object reuse.
                writeChar.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                writeCharacteristic = writeChar
                service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID)
                    ?: throw BleCharacteristicNotFoundException(NOTIFY_CHARACTERISTIC_UUID)
            }
            .flatMapObservable(NotificationSetupFunction(connection))
            .subscribe({ data ->
                ThirdPartyFrameCodec.splitFrames(data).forEach { frame ->
                    payloadSubject.onNext(ThirdPartyFrameCodec.extractPayload(frame))
                }
            }, NotifyErrorConsumer)
    }

    internal fun stopChannel() {
        // The cached characteristic is cleared, so writes made while the channel is down look up
        // the characteristic by UUID.
        channelDisposable?.dispose()
        channelDisposable = null
        writeCharacteristic = null
    }

    override fun observeThirdPartyData(): Observable<FcThirdPartyData> {
        // hide() stops callers from casting back to the subject and pushing values into it.
        return payloadSubject.hide().map(ThirdPartyDataMapper)
    }

    override fun release() {
        Timber.tag(TAG).d("release")
        // The state subscription is disposed first, so that a late CONNECTED event cannot reopen
        // the channel after it has been stopped.
        stateDisposable.dispose()
        stopChannel()
    }

    override fun sendThirdPartyData(data: FcThirdPartyData): Completable {
        return when (data.type) {
            // The `when` covers every Type and needs no else branch, so adding a new Type makes
            // this fail to compile until it is handled here.
            FcThirdPartyData.Type.STAR_BURST -> sendPayload(data.data)
        }
    }

    /**
     * Each subscription takes its own sequence number, so re-subscribing after an error sends the
     * same payload under a new number.
     */
    internal fun sendPayload(payload: ByteArray): Completable {
        // Defer evaluation to subscribe time so sequence is consumed lazily.
        return Completable.defer { writePayload(payload) }
    }

    private fun writePayload(payload: ByteArray): CompletableSource {
        // With no connection, the Completable fails with the connector's disconnect exception and
        // no sequence number is used up.
        val connection = connector.connector.connection
            ?: return Completable.error(connector.connector.bleDisconnectException())
        val seq = sequence.getAndIncrement()
        val frame = ThirdPartyFrameCodec.encodeFrame(payload, seq)
        val mtu = connection.mtuMaxBatchSize
        Timber.tag(TAG).d("send data: ${BytesUtil.bytes2HexStr(frame)}")
        val cachedChar = writeCharacteristic
        // Only a frame strictly larger than the batch size uses a long write. With a batch size of
        // 20, a 45-byte frame goes in chunks of 20, 20 and 5, while a 20-byte frame goes in a
        // single write.
        return if (frame.size > mtu) {
            val writeBuilder = connection.rxBleConnection.createNewLongWriteBuilder()
                .setBytes(frame)
            // The cached characteristic avoids a UUID lookup and carries the no-response write
            // type; before the channel is set up, or after it stops, the UUID is used instead.
            if (cachedChar != null) writeBuilder.setCharacteristic(cachedChar)
            else writeBuilder.setCharacteristicUuid(WRITE_CHARACTERISTIC_UUID)
            writeBuilder.setMaxBatchSize(mtu).build().ignoreElements()
        } else {
            if (cachedChar != null) {
                connection.rxBleConnection
                    .writeCharacteristic(cachedChar, frame)
                    .ignoreElement()
            } else {
                connection.rxBleConnection
                    .writeCharacteristic(WRITE_CHARACTERISTIC_UUID, frame)
                    .ignoreElement()
            }
        }
    }

    private object ConnectedStateMapper : Function<ConnectorState, Boolean> {
        override fun apply(t: ConnectorState): Boolean {
            // Every state other than CONNECTED, including transitional states, maps to false and
            // so stops the channel.
            return t == ConnectorState.CONNECTED
        }
    }

    private object ServiceLookup : Function<RxBleDeviceServices, SingleSource<out BluetoothGattService>> {
        override fun apply(t: RxBleDeviceServices): SingleSource<out BluetoothGattService> {
            return t.getService(THIRD_PARTY_SERVICE_UUID)
        }
    }

    private class NotificationSetupFunction(
        private val connection: FcConnection,
    ) : Function<BluetoothGattCharacteristic, ObservableSource<out ByteArray>> {
        override fun apply(t: BluetoothGattCharacteristic): ObservableSource<out ByteArray> {
            // setupNotification emits an inner Observable once notifications are enabled; the
            // flatMap turns it into a plain stream of byte arrays.
            return connection.rxBleConnection
                .setupNotification(t, NotificationSetupMode.DEFAULT)
                .flatMap(IdentityObservableMapper)
        }
    }

    private object IdentityObservableMapper : Function<Observable<ByteArray>, ObservableSource<out ByteArray>> {
        override fun apply(t: Observable<ByteArray>): ObservableSource<out ByteArray> {
            return t
        }
    }

    private object ThirdPartyDataMapper : Function<ByteArray, FcThirdPartyData> {
        override fun apply(t: ByteArray): FcThirdPartyData {
            return FcThirdPartyData(FcThirdPartyData.Type.STAR_BURST, t)
        }
    }

    private object IgnoreErrorConsumer : Consumer<Throwable> {
        /**
         * Errors from the state stream are swallowed here, which ends the state subscription
         * without passing the error to the global RxJava error handler.
         */
        override fun accept(t: Throwable) {
        }
    }

    private object NotifyErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            logNotifyError(t)
        }

        private fun logNotifyError(err: Throwable) {
            // A missing characteristic is logged as a short warning without a stack trace; any
            // other failure is logged with the throwable.
            if (err is BleCharacteristicNotFoundException) {
                Timber.tag(TAG).w("third-party GATT not found")
            } else {
                Timber.w(err, "FcDeviceAbility notify error")
            }
        }
    }

    companion object {
        private const val TAG = "Fc#DeviceAbility"
        /**
         * The write and notify characteristics must both be found inside this service, because
         * ServiceLookup narrows the search to it before either is read.
         */
        private val THIRD_PARTY_SERVICE_UUID =
            UUID.fromString("00009966-3c17-d293-8e48-14fe2e4da212")
        private val WRITE_CHARACTERISTIC_UUID =
            UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb")
        private val NOTIFY_CHARACTERISTIC_UUID =
            UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb")
    }
}
