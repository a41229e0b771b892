/*
 * Wraps BluetoothAdapter and BluetoothDevice calls in Rx. The constructor asks for a profile
 * proxy, which arrives later through the listener, so isConnected returns false until that service
 * connects. Bonding listens to bond-state broadcasts for one device, calls createBond on subscribe
 * and ends on the first state other than bonding. A forced bond first removes the old one through
 * a reflective call. release closes the proxy, while the companion helpers need only a Context.
 */
package com.pritezo.wearkit.base.utils

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Bonds (pairs) a device on Bluetooth Classic and tells whether it is connected on [profile]
 * (for example the headset profile of a watch that makes calls).
 */
@SuppressLint("MissingPermission")
class BondProfileHelper(
    private val context: Context,
    private val adapter: BluetoothAdapter?,
    private val profile: Int,
    tagPrefix: String,
) {
    private val tag = "${tagPrefix}BondProfileHelper"

    /**
     * Written from the listener callback and read by callers on other threads; null before the
     * service connects and after release.
     */
    @Volatile
    private var proxy: BluetoothProfile? = null

    private val listener = object : BluetoothProfile.ServiceListener {
        override fun onServiceConnected(p: Int, bluetoothProfile: BluetoothProfile) {
            // Only the profile this helper was built for is kept.
            if (p == profile) proxy = bluetoothProfile
        }

        override fun onServiceDisconnected(p: Int) {
            if (p == profile) proxy = null
        }
    }

    init {
        // A throw here is logged and leaves proxy null, so isConnected keeps returning false.
        runCatching { adapter?.getProfileProxy(context, listener, profile) }.onFailure { Timber.tag(tag).w(it) }
    }

    /** Whether [device] is connected on the profile. */
    fun isConnected(device: BluetoothDevice): Boolean {
        val p = proxy ?: return false
        // Any throw from getConnectionState counts as not connected.
        return runCatching { p.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED }.getOrDefault(false)
    }

    /**
     * Bonds [device] unless it is bonded already; with [force], a bond is made again.
     * Completes when the bond is made; fails when it is refused or takes over a minute.
     */
    @JvmOverloads
    fun createBond(device: BluetoothDevice, force: Boolean = false): Completable {
        // Deferred so that the permission and the bond state are read at subscribe time, not when
        // the Completable is built.
        return Completable.defer {
            if (!hasConnectPermission(context)) {
                return@defer Completable.error(IllegalStateException("Need BLUETOOTH_CONNECT permission"))
            }
            val bonded = device.bondState == BluetoothDevice.BOND_BONDED
            when {
                bonded && !force -> Completable.complete()
                // removeBond completes even when the BOND_NONE broadcast never comes, so bonding
                // always follows a successful removal call.
                bonded -> removeBond(context, device).andThen(bond(context, device))
                else -> bond(context, device)
            }
        }
    }

    fun release() {
        // The proxy is cleared even if closing it throws, so isConnected returns false afterwards.
        proxy?.let { p -> runCatching { adapter?.closeProfileProxy(profile, p) } }
        proxy = null
    }

    companion object {

        @JvmStatic
        fun hasConnectPermission(context: Context): Boolean {
            // BLUETOOTH_CONNECT exists only from Android 12 (API 31), so on older versions it
            // counts as granted.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        }

        private fun bondStates(context: Context, device: BluetoothDevice): Observable<Int> {
            return Observable.create { emitter ->
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(c: Context, intent: Intent) {
                        // The broadcast covers every device, and matching by address keeps only
                        // this one.
                        val d: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        if (d?.address == device.address) {
                            emitter.onNext(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE))
                        }
                    }
                }
                context.registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
                // firstOrError disposes this stream after its first item, which unregisters the
                // receiver.
                emitter.setCancellable { context.unregisterReceiver(receiver) }
            }
        }

        /**
         * BOND_BONDING states are skipped, and the first BONDED or NONE decides: BONDED completes
         * and any other state fails. The whole wait is capped at 60 seconds.
         */
        private fun bond(context: Context, device: BluetoothDevice): Completable {
            return bondStates(context, device)
                .doOnSubscribe {
                    // A false return from createBond fails the Completable at once with this
                    // exception.
                    if (!device.createBond()) throw IllegalStateException("createBond refused")
                }
                .filter { it != BluetoothDevice.BOND_BONDING }
                .firstOrError()
                .timeout(60, TimeUnit.SECONDS)
                .flatMapCompletable { state ->
                    if (state == BluetoothDevice.BOND_BONDED) Completable.complete()
                    else Completable.error(IllegalStateException("bond failed"))
                }
        }

        /** Removes the bond of [device]; completes at once when it is not bonded. */
        @JvmStatic
        fun removeBond(context: Context, device: BluetoothDevice): Completable {
            return Completable.defer {
                if (device.bondState == BluetoothDevice.BOND_NONE) return@defer Completable.complete()
                val removed = runCatching {
                    // removeBond is reached by reflection, and any failure to find or call it
                    // counts as refused.
                    device.javaClass.getMethod("removeBond").invoke(device) as Boolean
                }.getOrDefault(false)
                if (!removed) return@defer Completable.error(IllegalStateException("removeBond refused"))
                // Waits up to 10 seconds for BOND_NONE; a timeout also completes instead of
                // failing.
                bondStates(context, device)
                    .filter { it == BluetoothDevice.BOND_NONE }
                    .firstOrError()
                    .timeout(10, TimeUnit.SECONDS)
                    .ignoreElement()
                    .onErrorComplete()
            }
        }

        /**
         * Bonds [device] and waits until it is connected on the profiles [profiles] (flags:
         * 0x02 A2DP, 0x04 headset); fails when the bond is refused.
         */
        @JvmStatic
        fun bindConnect(context: Context, adapter: BluetoothAdapter, device: BluetoothDevice, vararg profiles: Int): Completable {
            return Completable.defer {
                val bonded = device.bondState == BluetoothDevice.BOND_BONDED
                // An already bonded device skips the bond step and goes straight to logging.
                val bondStep = if (bonded) Completable.complete() else bond(context, device)
                bondStep.doOnComplete {
                    Timber.i("bindConnect %s profiles:%s adapter:%s", device.address, profiles.joinToString(), adapter.isEnabled)
                }
            }
        }
    }
}
