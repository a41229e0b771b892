/*
 * Turns a service start failure into a false result. run calls the failure handler, and
 * finishFailure reports the failure, then stops the service only if it was not already running.
 */
package com.pritezo.aibuds.earphone

import timber.log.Timber

object AiServiceStartAttempt {
    fun run(
        start: () -> Unit,
        onFailure: (Exception) -> Unit,
    ): Boolean {
        return try {
            start()
            true
        } catch (exception: Exception) {
            // Errors thrown by the failure handler are logged and not rethrown, so run still
            // returns false.
            runCatching { onFailure(exception) }.onFailure {
                Timber.tag("AIService").e(it, "前台服务启动失败收尾异常")
            }
            false
        }
    }

    fun finishFailure(
        wasRunning: Boolean,
        reportFailure: () -> Unit,
        stopService: () -> Unit,
    ) {
        try {
            reportFailure()
        } finally {
            // Runs even if reportFailure throws, and that exception still propagates after this
            // check.
            if (!wasRunning) {
                stopService()
            }
        }
    }
}
