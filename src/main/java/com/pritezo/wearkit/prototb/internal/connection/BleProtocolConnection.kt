/*
 * Joins the base BLE connection to ConnectionState so it can execute operations; each subclass
 * must implement release.
 */
package com.pritezo.wearkit.prototb.internal.connection

import com.polidea.rxandroidble3.exceptions.BleException
import com.pritezo.wearkit.base.connector.BleBaseConnection

/**
 * A BLE link of the kit.
 */
internal abstract class BleProtocolConnection(params: Params) : BleBaseConnection(params), ConnectionState {
    abstract override fun release(disconnectedException: BleException)
}
