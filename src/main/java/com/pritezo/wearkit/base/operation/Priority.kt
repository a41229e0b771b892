package com.pritezo.wearkit.base.operation

/**
 * Operations of a higher priority run first; equal ones in the order they were queued.
 */
enum class Priority(val value: Int) {
    LOW(0),
    NORMAL(50),
    HIGH(100),
}
