package com.pritezo.wearkit.base.model.data

/**
 * Data taken at a moment, in seconds since the epoch.
 */
interface ITimestampSeconds {
    val timestampSeconds: Long
}
