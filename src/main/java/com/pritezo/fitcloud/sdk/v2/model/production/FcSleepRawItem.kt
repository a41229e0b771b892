package com.pritezo.fitcloud.sdk.v2.model.production

/**
 * Sleep raw data item.
 */
data class FcSleepRawItem(
    /**
     * The unix timestamp
     */
    val timestamp: Long,
    /**
     * The sleep state.
     */
    val value: Int
)
