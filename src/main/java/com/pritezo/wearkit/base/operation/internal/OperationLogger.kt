package com.pritezo.wearkit.base.operation.internal

import com.pritezo.wearkit.base.operation.Operation
import timber.log.Timber

internal object OperationLogger {

    val logger = Logger()

    class Logger {
        /** Logs an operation skipped because its caller had gone. */
        fun log(operation: Operation<*>) {
            Timber.tag("OperationQueue").d("skip %s: disposed before it ran", operation)
        }
    }
}
