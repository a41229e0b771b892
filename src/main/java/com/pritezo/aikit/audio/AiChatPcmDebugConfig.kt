/*
 * Process-wide switch checked by create; volatile so every thread sees changes.
 */
package com.pritezo.aikit.audio

object AiChatPcmDebugConfig {
    @Volatile
    var enabled = false

    @JvmName("enable")
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
