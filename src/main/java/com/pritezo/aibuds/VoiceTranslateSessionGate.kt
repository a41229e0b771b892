/*
 * Issues increasing session tokens starting at 1. A token is current only while it is the latest
 * one started and invalidate has not run since, and 0 is never current. Every method holds the
 * instance lock.
 */
package com.pritezo.aibuds

class VoiceTranslateSessionGate {

    private var nextSessionId = 0L
    private var currentSessionId = INVALID_SESSION_ID

    @Synchronized
    fun start(): Long {
        nextSessionId += 1
        currentSessionId = nextSessionId
        return nextSessionId
    }

    @Synchronized
    fun stop() = Unit

    @Synchronized
    fun invalidate() {
        currentSessionId = INVALID_SESSION_ID
    }

    @Synchronized
    fun isCurrent(sessionId: Long): Boolean =
        sessionId != INVALID_SESSION_ID && sessionId == currentSessionId

    companion object {
        private const val INVALID_SESSION_ID = 0L
    }
}
