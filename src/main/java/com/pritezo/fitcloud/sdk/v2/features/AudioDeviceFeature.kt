/*
 * Tracks the classic audio (headset) address that a connected wearable reports, and bonds the
 * phone with it. A connection-state subscription remembers the BLE device and asks the wearable
 * for its address. A message subscription stores each reported address in SharedPreferences, keyed
 * by the BLE MAC, and starts a headset bond if autoBond allows. The stored address then drives the
 * bond helpers, currentRemoteDevice and observeAddress2. Both subscriptions start in the
 * constructor and stay live until release disposes them.
 */
package com.pritezo.fitcloud.sdk.v2.features

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.SharedPreferences
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.sendNoResponse
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.getRemoteDeviceSafe
import com.pritezo.wearkit.base.utils.BondProfileHelper
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber

class AudioDeviceFeature(
    private val connector: FcConnectorImpl,
    private val configFeature: FcConfigFeature,
    private val context: Context,
    private val adapter: BluetoothAdapter?,
    private val preferences: SharedPreferences
) : FcFeature {

    companion object {
        const val TAG = "Fc#AudioDevice"
        /**
         * Preference keys are this prefix plus the BLE MAC without colons, so AA:BB:CC:DD:EE:FF
         * becomes ad2_AABBCCDDEEFF.
         */
        const val PREFIX = "ad2_"
    }

    private val bondHelper = BondProfileHelper(
        context,
        adapter,
        BluetoothProfile.HEADSET,
        "Fc#"
    )

    private var bondDisposable: Disposable? = null
    /**
     * When false, neither a reported address nor a saved one triggers an automatic bond.
     */
    var autoBond = true
    /**
     * The last BLE device seen connected; it serves as the fallback after disconnection, so late
     * address reports and removeCurrentBond still find a key.
     */
    private var lastDevice: BluetoothDevice? = null

    /**
     * The fields above are initialized first, so they are ready even if this subscription receives
     * a state during construction.
     */
    private val stateDisposable: Disposable = connector.observerConnectorState().subscribe { state ->
        if (state == ConnectorState.CONNECTED) {
            connector.connector.device?.let { connectedDevice ->
                lastDevice = connectedDevice
            }
            requestAddress()
        } else {
            // Leaving the connected state drops the subscription to any pending bond.
            bondDisposable?.dispose()
        }
    }

    private val messageDisposable: Disposable = connector.observeMessages()
        .filter(AddressMessagePredicate)
        .subscribe { message ->
            val address = message.data as String
            val device = connector.connector.device ?: lastDevice
            device?.let { connectedDevice ->
                connectedDevice.address?.let { macAddress ->
                    saveAddress(macAddress, address)
                }
            }
            // A bond is only attempted while still connected, and bond errors are swallowed by
            // onErrorComplete.
            if (connector.connector.state == ConnectorState.CONNECTED && !FcSDK.UPGRADE_PRODUCTION_TEST && autoBond) {
                val remoteDevice = adapter?.getRemoteDeviceSafe(address)
                if (remoteDevice != null) {
                    bondDisposable = bondHelper.createBond(
                        remoteDevice,
                        connector.authOperation.forceBond
                    ).onErrorComplete().subscribe()
                }
            }
        }

    fun observeDevice2(): Observable<Optional<BluetoothDevice>> {
        // Empty when no address is known; otherwise the adapter's remote device for that address,
        // wrapped as is.
        return observeAddress2().map { optional ->
            optional.value?.let { address ->
                Optional(adapter?.getRemoteDeviceSafe(address))
            } ?: Optional(null)
        }
    }

    fun observeBondSupported(): Observable<Boolean> {
        return configFeature.observerDeviceInfo().map(BondSupportMapper)
    }

    fun removeCurrentBond(): Single<Optional<BluetoothDevice>> {
        // Deferred so the device and saved address are read at subscription time, not when the
        // Single is built.
        return Single.defer {
            val device = connector.connector.device ?: lastDevice
            if (device == null) {
                Single.just(Optional(null as BluetoothDevice?))
            } else {
                val remoteDevice = adapter?.let { bluetoothAdapter ->
                    val macAddress = device.address
                    bluetoothAdapter.getRemoteDeviceSafe(loadAddress(macAddress))
                }
                if (remoteDevice == null) {
                    Single.just(Optional(null as BluetoothDevice?))
                } else {
                    // Emits the device only after bond removal completes; a failed removal errors
                    // the Single.
                    BondProfileHelper.removeBond(context, remoteDevice)
                        .andThen(Single.just(Optional(remoteDevice)))
                }
            }
        }
    }

    private fun requestAddress() {
        // Checks run in order, and each one logs before bailing out: production test, unsupported
        // features, no BLE device, no adapter, no connect permission.
        if (FcSDK.UPGRADE_PRODUCTION_TEST) {
            return
        }
        if (!isSupportedDevice()) {
            Timber.tag(TAG).i("requestAddress:unsupport")
            return
        }
        val device = connector.connector.device
        if (device == null) {
            Timber.tag(TAG).i("requestAddress:bleDevice is null")
            return
        }
        if (adapter == null) {
            Timber.tag(TAG).i("requestAddress:adapter is null")
            return
        }
        if (!BondProfileHelper.hasConnectPermission(context)) {
            Timber.tag(TAG).i("requestAddress:no permission")
            return
        }

        val macAddress = device.address
        val savedAddress = loadAddress(macAddress)
        Timber.tag(TAG).i("address:%s", savedAddress)

        // With a saved address, the request is skipped when autoBond is off, or when the audio
        // device is already bonded and connected on the headset profile; without a saved address
        // it is always sent.
        if (savedAddress != null) {
            if (!autoBond) {
                Timber.tag(TAG).i("requestAddress:autoBond false")
                return
            }
            val remoteDevice = adapter.getRemoteDeviceSafe(savedAddress)
            if (remoteDevice != null) {
                val bondState = remoteDevice.bondState
                Timber.tag(TAG).i("address:%s bondState:%d", savedAddress, bondState)
                if (bondState == BluetoothDevice.BOND_BONDED && bondHelper.isConnected(remoteDevice)) {
                    return
                }
            }
        }
        // Ask the device to report its audio address
        sendNoResponse(
            connector,
            FcProtocolPacket(
                0x02,
                0x86.toByte()
            )
        ).onErrorComplete().subscribe()
    }

    override fun release() {
        stateDisposable.dispose()
        messageDisposable.dispose()
        bondHelper.release()
    }

    fun createCurrentBond(): Single<Optional<BluetoothDevice>> {
        return Single.defer {
            // Unlike removeCurrentBond, there is no lastDevice fallback here: this needs a
            // connected device with a saved address.
            val remoteDevice = currentRemoteDevice()
            if (remoteDevice == null) {
                Single.just(Optional(null as BluetoothDevice?))
            } else {
                bondHelper.createBond(remoteDevice).andThen(Single.just(Optional(remoteDevice)))
            }
        }
    }

    fun currentAddress(): String? {
        // Null when no BLE device is set or nothing valid is stored for it.
        val device = connector.connector.device ?: return null
        val macAddress = device.address
        return loadAddress(macAddress)
    }

    fun currentRemoteDevice(): BluetoothDevice? {
        return adapter?.getRemoteDeviceSafe(currentAddress())
    }

    /**
     * Same rule as BondSupportMapper, checked against the current device info.
     */
    fun isSupportedDevice(): Boolean {
        return configFeature.getDeviceInfo().isSupportFeature(FcDeviceInfo.Feature.CONTACTS) ||
            configFeature.getDeviceInfo().isSupportFeature(FcDeviceInfo.Feature.SUPPORT_BT_BOND)
    }

    fun observeAddress2(): Observable<Optional<String>> {
        // Each state change recomputes the address. Only while connected with nothing stored does
        // it wait for address messages, and switchMap drops that wait on the next state.
        return connector.connector.observeState().switchMap { state ->
            val address = currentAddress()
            if (state != ConnectorState.CONNECTED || !(address == null || address.isEmpty())) {
                Observable.just(Optional(address))
            } else {
                connector.messageSubject
                    .filter(ObservedMessagePredicate)
                    .map(MessageDataMapper)
            }
        }.distinctUntilChanged()
    }

    fun loadAddress(macAddress: String): String? {
        val key = macAddress.replace(":", "")
        val address = preferences.getString("$PREFIX$key", null)
        // Missing or malformed stored values give null, so callers only see addresses that pass
        // checkBluetoothAddress.
        return if (BluetoothAdapter.checkBluetoothAddress(address)) address else null
    }

    private fun saveAddress(macAddress: String, address: String) {
        val key = macAddress.replace(":", "")
        // Stored without checks and written asynchronously by apply; validation happens on read in
        // loadAddress.
        preferences.edit()
            .putString("$PREFIX$key", address)
            .apply()
    }
}
