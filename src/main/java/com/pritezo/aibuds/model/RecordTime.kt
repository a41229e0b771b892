/*
 * Immutable record pairing a Long start time with a file name and user id string.
 */
package com.pritezo.aibuds.model

data class RecordTime(
    val startTime: Long,
    val fileName: String,
    val userId: String
)
