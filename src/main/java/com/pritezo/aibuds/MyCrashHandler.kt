/*
 * Logs each uncaught exception and its thread under the Crash tag between separator lines, then
 * hands it on to the previous default handler.
 */
package com.pritezo.aibuds

import timber.log.Timber

class MyCrashHandler : Thread.UncaughtExceptionHandler {

    /**
     * Read before init replaces it; if null, nothing runs after logging.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        Timber.tag("Crash").i("\n")
        Timber.tag("Crash").i("--------------------------------------")
        Timber.tag("Crash").i("\n")
        Timber.tag("Crash").e(e, "thread:%s", t.toString())
        Timber.tag("Crash").i("\n")
        Timber.tag("Crash").i("--------------------------------------")
        Timber.tag("Crash").i("\n")
        defaultHandler?.uncaughtException(t, e)
    }

}
