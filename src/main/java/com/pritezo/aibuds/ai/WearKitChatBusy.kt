package com.pritezo.aibuds.ai

/**
 * Which app-side AI flow keeps a chat from starting.
 */
object WearKitChatBusy {

    /**
     * The busy flow's name, or null when the chat may start. The device's own flows (ask,
     * translate, dial) come first. A recording holds the microphone, except against a pending
     * device CHAT request of a WearKit device, which outranks it; on a device that carries its own
     * chat (isDeviceSupport) a recording always holds it.
     */
    fun occupant(
        isDeviceSupport: Boolean,
        askRunning: Boolean,
        translateRunning: Boolean,
        dialRunning: Boolean,
        recordRunning: Boolean,
        traitChatPending: Boolean,
    ): String? = when {
        askRunning -> "ask"
        translateRunning -> "translate"
        dialRunning -> "dial"
        recordRunning && (isDeviceSupport || !traitChatPending) -> "record"
        else -> null
    }
}
