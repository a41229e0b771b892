/*
 * Performs two cleanup steps when the task is removed, each guarded on its own, so a failure to
 * close the connection is logged and the chat trigger is still cleared.
 */
package com.pritezo.aibuds.earphone

import timber.log.Timber

object AiServiceTaskRemovalCleanup {
    fun run(
        closeConnection: () -> Unit,
        clearAiChatTrigger: () -> Unit,
    ) {
        runCatching(closeConnection).onFailure {
            Timber.tag("AIService").w(it, "onTaskRemoved close connection failed")
        }
        runCatching(clearAiChatTrigger).onFailure {
            Timber.tag("AIService").w(it, "onTaskRemoved clear ai chat trigger failed")
        }
    }
}
