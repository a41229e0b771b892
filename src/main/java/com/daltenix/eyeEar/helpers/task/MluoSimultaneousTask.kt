package com.daltenix.eyeEar.helpers.task

import com.daltenix.eyeEar.helpers.mluo.MluoConfigHolder
import kotlinx.coroutines.delay

class MluoSimultaneousTask{

    private suspend fun reconnectAfterDelay(delayMs: Long) {
        delay(delayMs)
        if (isSuspended || isStopped) {
            maxPendingBytes.set(false)
            return
        }
        // Config is read after the delay, so changes made while waiting apply to this reconnect.
        val latestConfig = MluoConfigHolder.get().config
        if (!isConfigValid(latestConfig)) {
            maxPendingBytes.set(false)
            failSession("mluo config unavailable during reconnect")
            return
        }
        // Cleared before connecting, as on every other return path.
        maxPendingBytes.set(false)
        connectWithConfig(latestConfig!!)
    }
}
