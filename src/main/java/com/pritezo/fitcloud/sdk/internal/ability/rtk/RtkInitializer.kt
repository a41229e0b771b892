/*
 * Sets up the vendor core library and routes its ZLogger output into Timber at most once per
 * process, guarded by a synchronized, volatile flag; configureLogging can be called independently
 * to toggle the library's global debug flags.
 */
package com.pritezo.fitcloud.sdk.internal.ability.rtk

import android.content.Context
import com.realsil.sdk.core.RtkConfigure
import com.realsil.sdk.core.RtkCore
import com.realsil.sdk.core.logger.ZLogger
import timber.log.Timber

/**
 * Singleton initializer for RtkCore and ZLogger.
 *
 * Ensures RtkCore and ZLogger setup run at most once.
 */
internal object RtkInitializer {

    @Volatile
    private var initialized = false

    @Synchronized
    fun initialize(context: Context) {
        if (initialized) {
            return
        }
        initialized = true
        val config = RtkConfigure.Builder()
            .debugEnabled(true)
            .printLog(true)
            .logTag("OTA")
            .build()
        RtkCore.initialize(context, config)

        // Each ZLogger priority is raised by one before being handed to Timber, under the tag
        // ZLogger supplies.
        ZLogger.setLogger { priority, tag, message ->
            Timber.tag(tag).log((priority + 1), message)
        }
    }

    /**
     * Writes process-wide static flags directly, without checking whether initialize has run.
     */
    fun configureLogging(tag: String, enabled: Boolean) {
        RtkCore.DEBUG = enabled
        RtkCore.VDBG = enabled
        ZLogger.initialize(tag, enabled, if (enabled) 1 else 4)
    }
}
