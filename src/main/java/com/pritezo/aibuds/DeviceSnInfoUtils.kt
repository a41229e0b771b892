package com.pritezo.aibuds

/**
 * Reads the device SN with the reader that fits the SDK in use. A failing or blank
 * read gives "".
 */
fun resolveDeviceSnInfo(
    hasFitCloudSdk: Boolean,
    supportDeviceSnInfo: Boolean,
    readFcSn: () -> String?,
    readPbSn: () -> String?,
): String {
    return if (hasFitCloudSdk) {
        if (!supportDeviceSnInfo) {
            ""
        } else {
            // A throwing reader gives "", the same as a null or blank read. The readPbSn path
            // ignores supportDeviceSnInfo.
            runCatching {
                readFcSn()?.takeIf { it.isNotBlank() }
            }.getOrNull() ?: ""
        }
    } else {
        runCatching {
            readPbSn()?.takeIf { it.isNotBlank() }
        }.getOrNull() ?: ""
    }
}
