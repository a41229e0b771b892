/*
 * Data class pairing an integer type code with a count, compared by value.
 */
package com.pritezo.wearkit.apis.model.b2b

data class HsdUsageInfo(
    val type: Int,
    val count: Int,
)
