/*
 * Decides whether a call may end after a device intent, and when. onIntent makes a request
 * current, and later user text or answers cancel it. schedule arms a grace callback and an end
 * callback through the injected post, keeping the returned cancel functions so invalidate can drop
 * them. A generation counter also stops callbacks that are already queued. dispose leaves the
 * instance inactive for good.
 */
package com.pritezo.aibuds.ai

/**
 * Coordinates device-intent requests before a call is allowed to end.
 *
 * The server intentType establishes the grace/fallback policy. Unknown intents never terminate
 * the call.
 */
class AiChatIntentEndTimer(
    val sessionId: String,
    private val post: (delayMs: Long, action: () -> Unit) -> (() -> Unit),
    private val onGraceElapsed: () -> Unit,
    private val onEnd: () -> Unit,
) {
    /**
     * Set false only by dispose. After that, onIntent and schedule refuse, and isCurrent is always
     * false.
     */
    private var active = true
    /**
     * Each invalidate bumps this. Posted callbacks capture it and act only while it is unchanged.
     */
    private var generation = 0L
    private var requestId: String? = null
    private var intentType: String? = null
    private var scheduled = false
    /**
     * Never cleared, not even by dispose. A reused id is rejected, and canDeliver can still
     * recognise earlier requests after disposal.
     */
    private val seenRequestIds = mutableSetOf<String>()
    private val seenDialogIds = mutableSetOf<Int>()
    /**
     * Highest dialog id accepted so far. Text or answers for lower ids are ignored.
     */
    private var latestDialogId: Int? = null
    /**
     * Cancel handles from post for the current schedule only.
     */
    private val cancellations = mutableListOf<() -> Unit>()

    val isScheduled: Boolean get() = active && scheduled

    fun onIntent(id: String, type: String): Boolean {
        // A rejected intent leaves the current request and schedule untouched. An accepted one
        // cancels them first.
        if (!active || id.isBlank() || !seenRequestIds.add(id)) return false
        invalidate()
        this.requestId = id
        this.intentType = type.trim()
        return true
    }

    fun isCurrent(id: String): Boolean = active && this.requestId == id

    fun isPhotoRequest(id: String): Boolean =
        isCurrent(id) && intentType == "photo.understand"

    /**
     * Flow-control results of the same session are always delivered, as are successful start
     * results of an already seen request after disposal. Otherwise [id] must be the current request.
     */
    fun canDeliver(
        id: String,
        type: String,
        sameSession: Boolean,
        isSuccess: Boolean = false,
    ): Boolean =
        sameSession && (isCurrent(id) ||
            type in setOf("dialog.exit", "device.shutdown", "find.phone") ||
            (!active && isSuccess && id in seenRequestIds &&
                type in setOf("video.start", "recording.start")))

    fun onUserText(dialogId: Int, text: String?) {
        // Example: after dialog 5, text for dialog 4 returns here. Repeated text for dialog 5
        // passes this check, but seenDialogIds rejects it, so only the first non-blank text per
        // dialog cancels.
        if (latestDialogId?.let { dialogId < it } == true) return
        if (!text.isNullOrBlank() && seenDialogIds.add(dialogId)) {
            latestDialogId = dialogId
            invalidate()
        }
    }

    /**
     * Unlike user text, every non-blank answer for the same or a newer dialog cancels again.
     */
    fun onAnswer(dialogId: Int, text: String?): Boolean {
        if (text.isNullOrBlank()) return false
        if (latestDialogId?.let { dialogId < it } == true) return false
        latestDialogId = dialogId
        invalidate()
        return true
    }

    fun schedule(
        session: String,
        request: String,
        ttsGraceMs: Int,
        isSuccess: Boolean,
    ): String {
        if (!active) return "inactive"
        // Staleness is checked before duplication, so a duplicate for an old request reports
        // stale.
        if (session != this.sessionId || !isCurrent(request)) return "stale"
        if (scheduled) return "duplicate"
        // Only grace values of 0 and 5000 ms are accepted. Anything else is reported as inactive.
        if (ttsGraceMs != 0 && ttsGraceMs != 5000) return "inactive"
        if (!allowsEnd(intentType, isSuccess)) return "inactive"
        scheduled = true
        val current = generation
        // With zero grace, onGraceElapsed runs synchronously inside schedule.
        if (ttsGraceMs == 0) onGraceElapsed() else cancellations += post(ttsGraceMs.toLong()) {
            if (active && generation == current && scheduled) onGraceElapsed()
        }
        // End fires 10 s after the grace, for example at 15000 ms for a 5000 ms grace. dispose
        // runs before onEnd, so the timer is already inactive when onEnd runs.
        cancellations += post(ttsGraceMs + 10_000L) {
            if (active && generation == current && scheduled) { dispose(); onEnd() }
        }
        return "scheduled"
    }

    /**
     * Clearing requestId also makes isCurrent and schedule fail for the old request.
     */
    private fun invalidate() {
        generation++
        cancellations.forEach { it() }
        cancellations.clear()
        requestId = null
        intentType = null
        scheduled = false
    }

    fun dispose() {
        active = false
        invalidate()
    }

    /** Server intentType is the authority. Unknown intents keep the call alive. */
    private fun allowsEnd(intentType: String?, success: Boolean): Boolean = when (intentType) {
        "device.battery", "volume.up", "video.stop", "volume.set", "voice.clone", "volume.down",
        "music.next", "music.play", "music.prev", "music.stop", "role.set", "photo.start",
        "stop.phone" -> true
        // These end the call only when the device reports failure
        "location.query", "photo.understand", "video.start", "recording.start" -> !success
        else -> false
    }
}
