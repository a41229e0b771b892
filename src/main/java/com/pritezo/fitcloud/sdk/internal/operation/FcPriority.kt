package com.pritezo.fitcloud.sdk.internal.operation

import com.pritezo.wearkit.base.operation.Priority

/** The order in which a connection runs waiting operations: higher first. */
enum class FcPriority(val priority: Priority) {
    LOW(Priority.LOW),
    NORMAL(Priority.NORMAL),
    HIGH(Priority.HIGH),
}
