package com.pritezo.wearkit.base.connector

import android.bluetooth.BluetoothGattCharacteristic
import com.polidea.rxandroidble3.RxBleConnection
import io.reactivex.rxjava3.core.Observable

/**
 * A Bluetooth LE link: the GATT connection with the main write characteristic and the
 * notifications of the main notify characteristic.
 */
open class BleBaseConnection(params: Params) : BaseConnection(params.deviceMacAddress) {

    class Params(
        val deviceMacAddress: String,
        val rxBleConnection: RxBleConnection,
        /** The largest write in one packet: the MTU less the 3-byte ATT header. */
        val mtuMaxBatchSize: Int,
        val writeCharacteristic: BluetoothGattCharacteristic,
        val notifyObservable: Observable<ByteArray>,
    )

    /** Makes the connection of a kit from the link's parameters. */
    fun interface Factory<T : BleBaseConnection> {
        fun create(params: Params): T
    }

    val rxBleConnection: RxBleConnection = params.rxBleConnection
    val mtuMaxBatchSize: Int = params.mtuMaxBatchSize
    val writeCharacteristic: BluetoothGattCharacteristic = params.writeCharacteristic
    val notifyObservable: Observable<ByteArray> = params.notifyObservable

    companion object {
        /** The MTU asked for when the link is made; the device may grant less. */
        const val REQUEST_MTU = 512
    }
}
