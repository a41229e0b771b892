package com.pritezo.fitcloud.sdk.internal.ability.file.retriever

import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.model.file.FcFileInfo
import com.pritezo.wearkit.base.DebugFlags

/**
 * Decides whether files are pulled directly or through dispatch mode.
 */
internal object PullPolicy {

    private const val MAX_PULL_SIZE = 10 * 1024 * 1024L  // 10MB
    private const val SPECIAL_PROJECT = "000000009503"

    fun shouldUseDirectPull(
        dispatchMode: Boolean,
        project: String,
        files: List<FcFileInfo>,
    ): Boolean {
        // 1 forces direct pull, and 2 to 4 force dispatch pull. Any other non-zero value throws.
        return when (val debugPullType = DebugFlags.debugPullType) {
            1 -> true      // force direct pull
            2, 3, 4 -> false // force dispatch pull
            0 -> when {
                !dispatchMode -> true
                // In dispatch mode, only this project may pull directly, and only when the total
                // size is strictly below 10 MB.
                project != SPECIAL_PROJECT -> false
                //If any file size is unknown, fall back to dispatch pull.
                files.any { it.size <= 0L } -> false
                else -> files.sumOf { it.size } < MAX_PULL_SIZE
            }
            else -> throw FcUnSupportFeatureException("unsupport debug type:$debugPullType")
        }
    }
}
