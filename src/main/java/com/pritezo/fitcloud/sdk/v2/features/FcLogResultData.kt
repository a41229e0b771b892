/*
 * Holds one log result: a fixed acknowledgment type, plus progress and file path that callers can
 * update in place.
 */
package com.pritezo.fitcloud.sdk.v2.features

data class FcLogResultData(
    val ackType: FcLogACKType = FcLogACKType.LOG_NONE,
    var progress: Int = -1,
    var filePath: String = ""
)
