package com.pritezo.fitcloud.sdk.v2.features

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.polidea.rxandroidble3.RxBleDeviceServices
import com.polidea.rxandroidble3.exceptions.BleCharacteristicNotFoundException
import com.pritezo.fitcloud.sdk.internal.connection.FcConnection
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import timber.log.Timber
import java.util.concurrent.TimeUnit

/*
 * The steps of FcOpusFeature's audio channel: find its service and notify characteristic, turn the
 * notifications on and log what the writes do.
 */

/** The audio service of the watch. */
internal object ServicesDiscoveredMapper : Function<RxBleDeviceServices, SingleSource<BluetoothGattService>> {
    override fun apply(t: RxBleDeviceServices): SingleSource<BluetoothGattService> = t.getService(FcOpusFeature.SERVICE_UUID)
}

/** The audio service's notify characteristic. */
internal object CharacteristicsMapper : Function<BluetoothGattService, BluetoothGattCharacteristic> {
    override fun apply(t: BluetoothGattService): BluetoothGattCharacteristic {
        return t.getCharacteristic(FcOpusFeature.NOTIFY_CHARACTERISTIC_UUID)
            ?: throw BleCharacteristicNotFoundException(FcOpusFeature.NOTIFY_CHARACTERISTIC_UUID)
    }
}

/**
 * Turns on the notifications of the characteristic and hands each one to the feature until it
 * finishes; 10 s without a notification is reported as a timeout. Emits once, when they are on.
 */
internal class ReplyObservableMapper(
    private val connection: FcConnection,
    private val feature: FcOpusFeature,
    private val isSend: Boolean,
) : Function<BluetoothGattCharacteristic, ObservableSource<ByteArray>> {

    override fun apply(t: BluetoothGattCharacteristic): ObservableSource<ByteArray> {
        return connection.rxBleConnection.setupNotification(t).map { notifications ->
            notifications
                .timeout(10, TimeUnit.SECONDS)
                .takeUntil(feature.observableFinish())
                .subscribe(FcOpusFeature.OpusReplyConsumer(isSend, feature, connection), FcOpusFeature.TransferErrorConsumer(feature))
            ByteArray(0)
        }.takeUntil(feature.observableFinish())
    }
}

internal object WriteSuccessLogger : Consumer<ByteArray> {
    override fun accept(t: ByteArray) {
        Timber.tag(FcOpusFeature.TAG).d("write %d bytes", t.size)
    }
}

internal object StartErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Timber.tag(FcOpusFeature.TAG).w(t, "start opus transfer")
    }
}

internal object ControlErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Timber.tag(FcOpusFeature.TAG).w(t, "opus control command")
    }
}

/** The state of an audio transfer: [code] 0 started, 1 the watch sent [data], 2 ended by timeout, -1 failed with [error]. */
data class FcResultData(val data: ByteArray?, val code: Int, val error: Throwable? = null) {
    /** The same as [code]. */
    val status: Int get() = code
}
