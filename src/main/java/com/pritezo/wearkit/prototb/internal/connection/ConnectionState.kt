package com.pritezo.wearkit.prototb.internal.connection

import com.pritezo.wearkit.base.operation.Operation
import io.reactivex.rxjava3.core.Observable

/**
 * A kit connection, over BLE or SPP, that runs the kit's operations.
 */
interface ConnectionState {

    fun <T> execute(operation: Operation<T>): Observable<T>

    companion object {
        /**
         * False while a transfer from the device runs (see OtaReceiver); the connector then leaves
         * a lost link down instead of reconnecting.
         */
        @Volatile
        @JvmStatic
        var reconnectEnabled: Boolean = true

        @JvmStatic
        fun tempDisableReconnect(disable: Boolean) {
            reconnectEnabled = !disable
        }
    }
}
