/*
 * Wraps the platform Bluetooth and location services, each looked up once and null when the device
 * lacks it. Adapter state comes from RxBleAdapterStateObservable, mapped to a usable flag and with
 * repeats dropped. An internal subscription to that stream clears the cached addresses whenever
 * the adapter stops being usable. Held and cached device addresses live in two synchronized sets,
 * and release() empties both and ends the internal subscription.
 */
package com.pritezo.wearkit.base.internal

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat
import com.polidea.rxandroidble3.RxBleAdapterStateObservable
import com.pritezo.wearkit.base.BluetoothHelper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function
import java.util.Collections
import java.util.HashSet

internal class BluetoothHelperImpl(context: Context, tagPrefix: String) : BluetoothHelper {

    private val logTag = "${tagPrefix}BluetoothHelper"

    /**
     * The safe casts give null rather than throwing when a service is unavailable, so every
     * accessor below must tolerate a null manager.
     */
    private val bluetoothManager: BluetoothManager? = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter
    private val locationManager: LocationManager? = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    init {
        timber.log.Timber.tag(logTag).i("bluetoothManager:%s", bluetoothManager)
        timber.log.Timber.tag(logTag).i("bluetoothAdapter:%s", bluetoothAdapter)
        timber.log.Timber.tag(logTag).i("locationManager:%s", locationManager)
    }

    private fun createInitialAdapterState(): Observable<Boolean> {
        // Called through Observable.defer, so the enabled flag is read when each subscriber
        // subscribes, not when the stream is built.
        return Observable.just(isAdapterEnabled)
    }

    override fun getBondedDevices(): Set<BluetoothDevice>? {
        return bluetoothAdapter?.bondedDevices
    }

    override fun getConnectedDevices(): List<BluetoothDevice>? {
        return bluetoothManager?.getConnectedDevices(BluetoothProfile.GATT_SERVER)
    }

    override fun getBluetoothAdapter(): BluetoothAdapter? {
        return bluetoothAdapter
    }

    override fun getBluetoothManager(): BluetoothManager? {
        return bluetoothManager
    }

    override fun hasAdapter(): Boolean {
        return bluetoothAdapter != null
    }

    override fun isAdapterEnabled(): Boolean {
        // Comparing with true turns a missing adapter into false instead of null.
        return bluetoothAdapter?.isEnabled == true
    }

    override fun isLocationEnabled(): Boolean {
        return locationManager?.let {
            LocationManagerCompat.isLocationEnabled(it)
        } ?: false
    }

    /**
     * @see com.polidea.rxandroidble3.RxBleAdapterStateObservable
     */
    private val adapterStateObservable =
        RxBleAdapterStateObservable(context)
            .map(AdapterStateMapper)
            .distinctUntilChanged()

    @Deprecated("", ReplaceWith("observeAdapterEnabled(false)"))
    override fun observerAdapterEnabled(): Observable<Boolean> {
        return adapterStateObservable
    }

    override fun observeAdapterEnabled(initialValue: Boolean): Observable<Boolean> {
        return if (initialValue) {
            // The deduplication sits before startWith, so the initial value can be followed by an
            // equal first event from the adapter stream.
            adapterStateObservable.startWith(Observable.defer(::createInitialAdapterState))
        } else {
            adapterStateObservable
        }
    }

    object AdapterStateMapper : Function<RxBleAdapterStateObservable.BleAdapterState, Boolean> {
        override fun apply(value: RxBleAdapterStateObservable.BleAdapterState): Boolean {
            return value.isUsable()
        }
    }

    private val heldAddresses: MutableSet<String> = Collections.synchronizedSet(HashSet(5))
    /**
     * Both return the Boolean from the set: add is true only for a new address, remove only for
     * one that was present.
     */
    override fun addDeviceHold(address: String) = heldAddresses.add(address)
    override fun removeDeviceHold(address: String) = heldAddresses.remove(address)

    private val cachedAddresses: MutableSet<String> = Collections.synchronizedSet(HashSet(5))
    override fun addDeviceCached(address: String) {
        cachedAddresses.add(address)
    }

    override fun isDeviceCached(address: String): Boolean {
        return cachedAddresses.contains(address)
    }

    private fun onAdapterEnabledChanged(adapterEnabled: Boolean) {
        timber.log.Timber.tag(logTag).i("adapterEnabled:%b", adapterEnabled)
        // Cached entries are dropped only when the adapter becomes unusable; turning it back on
        // leaves the set empty.
        if (!adapterEnabled) {
            cachedAddresses.clear()
        }
    }

    override fun release() {
        heldAddresses.clear()
        cachedAddresses.clear()

        adapterSubscription.dispose()
    }

    /**
     * Kept as the last property because initializers run in declaration order; the stream and
     * cachedAddresses it relies on must already be set when it subscribes.
     */
    private val adapterSubscription = adapterStateObservable.subscribe(::onAdapterEnabledChanged)
}
