package com.pritezo.aibuds.compat

import com.pritezo.aikit.AiKit

/** The channel the AI kits fall back to while Flutter has set no project. */
private const val FALLBACK_CHANNEL = "YOUR_PROJECT_ID"

/** The kit's init parameters from the project (channel), its prompt and the device's address. */
fun buildAiInitParams(channel: String?, customPrompt: String?, macAddress: String?): AiKit.InitParams =
    AiKit.InitParams(
        channel = channel?.takeIf { it.isNotBlank() } ?: FALLBACK_CHANNEL,
        macAddress = macAddress.orEmpty(),
        customPrompt = customPrompt,
    )

/** A callback that runs at most once however often it is fired. */
class OnceCallback(private val callback: () -> Unit) {
    private val fired = java.util.concurrent.atomic.AtomicBoolean(false)

    fun fireOnce() {
        if (fired.compareAndSet(false, true)) callback()
    }
}
