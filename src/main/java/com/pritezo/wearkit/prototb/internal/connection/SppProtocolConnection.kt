/*
 * Joins the base SPP connection to ConnectionState so it can execute operations; each subclass
 * must implement release.
 */
package com.pritezo.wearkit.prototb.internal.connection

import com.polidea.rxandroidble3.exceptions.BleException
import com.pritezo.wearkit.base.connector.SppBaseConnection

/**
 * An SPP link of the kit.
 */
internal abstract class SppProtocolConnection(params: Params) : SppBaseConnection(params), ConnectionState {
    abstract override fun release(disconnectedException: BleException)
}
