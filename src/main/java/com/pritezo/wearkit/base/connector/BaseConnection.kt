package com.pritezo.wearkit.base.connector

import com.polidea.rxandroidble3.exceptions.BleException

/**
 * One open link made by a [BaseConnector]. It lives from the moment the link is up until
 * [release] is called with the exception that ended it.
 */
abstract class BaseConnection(val deviceMacAddress: String) {

    /**
     * Called once when the link ends; pending work fails with [disconnectedException].
     */
    open fun release(disconnectedException: BleException) {
    }
}
