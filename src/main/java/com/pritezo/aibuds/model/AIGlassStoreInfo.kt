/*
 * Pairs remindMemory with totalMemoryInfo, both stored as Long values.
 */
package com.pritezo.aibuds.model

data class AIGlassStoreInfo(
    val remindMemory: Long,
    val totalMemoryInfo: Long
)
