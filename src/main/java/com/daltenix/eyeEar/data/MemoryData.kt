/*
 * Memory record keeping its content as a string map, with create and modify times turned into Long
 * timestamps on request.
 */
package com.daltenix.eyeEar.data

data class MemoryData(
    val memoryId: String,
    val topic: String?,
    val content: Map<String, String>,
    val gmtCreate: String?,
    val gmtModified: String?,
    val displayContent: String?,
) {
    /**
     * A null or empty gmtCreate returns 0 without parsing.
     */
    fun createTimeStamp(): Long {
        return if (gmtCreate.orEmpty().isNotEmpty()) iso8601ToTimestamp(gmtCreate) else 0
    }

    /**
     * Same rule for gmtModified, so 0 stands for a missing time.
     */
    fun modifiedTimeStamp(): Long {
        return if (gmtModified.orEmpty().isNotEmpty()) iso8601ToTimestamp(gmtModified) else 0
    }
}
