// Stand-in for the glasses/watch vendor SDK's storage entities (com.base.sdk.entity.common), not
// served: plain data.
package com.base.sdk.entity.common

/** Which storage is asked about; the wire value is the ordinal. */
enum class WmStorageType { DIAL_STORAGE, MUSIC_STORAGE }

/** The glasses' SD card: free and total bytes. */
data class WmDeviceSDInfo(val remain_memory: Long, val total_memory: Long)
