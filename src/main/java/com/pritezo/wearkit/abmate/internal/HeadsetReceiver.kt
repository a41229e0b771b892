/*
 * Completes a Completable when a Bluetooth profile broadcast says the connector's device is
 * disconnected; broadcasts for other devices or other states are ignored.
 */
package com.pritezo.wearkit.abmate.internal

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.reactivex.rxjava3.core.CompletableEmitter

/**
 * Completes the emitter once the headset profile of the connector's device is disconnected.
 */
internal class HeadsetReceiver(
    private val connector: InternalConnector,
    private val emitter: CompletableEmitter,
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        // A missing state extra counts as disconnected, so such an intent for this device also
        // completes.
        val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
        // Devices are matched by address, and when the connector has no device nothing matches.
        if (device != null && device.address == connector.device?.address && state == BluetoothProfile.STATE_DISCONNECTED) {
            emitter.onComplete()
        }
    }
}
