/*
 * Bonds the phone with the connected watch. A subscription to connector state starts a bond on
 * CONNECTED when autoBond and the SDK flags allow it, and cancels any running bond on every other
 * state. For LVGL_W30 devices the bond uses the connected device itself; for others it uses a
 * device looked up by an address whose last byte is XORed with 0x55. createBond and removeBond are
 * deferred, so they read the device when subscribed. release ends the subscription and the helper.
 */
package com.pritezo.wearkit.prototb.internal.builtin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.getRemoteDeviceSafe
import com.pritezo.wearkit.base.utils.BondProfileHelper
import com.pritezo.wearkit.base.utils.Optional
import com.pritezo.wearkit.prototb.apis.PbSDK
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.constant.DevicePlatform
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable

internal class BluetoothBondManager(
    private val connector: PbConnector,
    private val context: Context,
    private val adapter: BluetoothAdapter?,
) {

    private val bondHelper = BondProfileHelper(context, adapter, 1, "Pb#")
    /**
     * Holds the last device chosen for an automatic bond. It can be null when the adapter is null
     * or the lookup returns null, and removeBond prefers it over the connected device.
     */
    var pendingDevice: BluetoothDevice? = null
        private set

    var autoBond: Boolean = true

    private val stateDisposable = connector.observeConnectorState()
        .subscribe {
            if (it == ConnectorState.CONNECTED) {
                if (autoBond && !PbSDK.PRODUCTION_TEST && PbSDK.BLE_CONNECTION) {
                    val device = connector.connector.device
                    if (device != null) {
                        pendingDevice =
                            if (DevicePlatform.fromDeviceInfo(connector.deviceInfoManager.deviceInfo) == DevicePlatform.LVGL_W30) {
                                //LVGL W30 devices are bonded with their BLE address
                                device
                            } else {
                                //Other devices are bonded with an address derived from the BLE address
                                adapter?.getRemoteDeviceSafe(offsetAddress(device.address, 0x55))
                            }
                        if (pendingDevice != null) {
                            // Bond errors are swallowed. The disposable is kept so that a later
                            // state other than CONNECTED can cancel the bond.
                            bondDisposable = bondHelper.createBond(pendingDevice!!, connector.authChecker.ready).onErrorComplete().subscribe()
                        }
                    }
                }
            } else {
                bondDisposable?.dispose()
            }
        }

    //XORs the last byte of a colon separated address with the offset
    private fun offsetAddress(address: String, offset: Int): String {
        // Example: "AA:BB:CC:DD:EE:10" becomes "AA:BB:CC:DD:EE:45", since 0x10 xor 0x55 = 0x45.
        // The new byte is written as two upper-case hex digits and the other parts stay as they
        // were. An address that does not have six parts is returned unchanged.
        val parts = address.split(":")
        if (parts.size != 6) {
            return address
        }
        val lastByte = parts[5].toInt(16)
        val newLastByte = (lastByte xor offset) and 0xFF
        val list = parts.take(5).plus(String.format("%02X", newLastByte))
        return list.joinToString(":")
    }

    private var bondDisposable: Disposable? = null

    /**
     * With no connected device this emits an empty Optional instead of an error. Otherwise it
     * emits the device only after the bond helper's call completes.
     */
    fun createBond(): Single<Optional<BluetoothDevice>> {
        return Single.defer {
            val device = connector.connector.device
            if (device == null) {
                Single.just(Optional(null))
            } else {
                bondHelper.createBond(device)
                    .andThen(Single.just(Optional(device)))
            }
        }
    }

    /**
     * Removes the bond from pendingDevice when one was chosen automatically, falling back to the
     * connected device.
     */
    fun removeBond(): Single<Optional<BluetoothDevice>> {
        return Single.defer {
            val device = pendingDevice ?: connector.connector.device
            if (device == null) {
                Single.just(Optional(null))
            } else {
                BondProfileHelper.removeBond(context, device)
                    .andThen(Single.just(Optional(device)))
            }
        }
    }

    /**
     * Cancels any bond in progress, then stops watching state so that no new bond can start, then
     * releases the helper.
     */
    fun release() {
        bondDisposable?.dispose()
        stateDisposable.dispose()
        bondHelper.release()
    }
}
