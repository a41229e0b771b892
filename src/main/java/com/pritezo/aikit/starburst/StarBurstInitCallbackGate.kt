/*
 * Filters Bluetooth init callbacks by generation, so that only the current init attempt can report
 * and only its first terminal result counts. begin() and invalidate() raise the generation and
 * clear the state. onSuccess and onFailure compare the caller's generation and map each callback
 * to a StarBurstInitCallbackResult. Example: begin() returns 1; then onFailure(1) gives
 * FIRST_FAILURE, onSuccess(1) gives RECOVERED_SUCCESS, and a further onSuccess(1) or any
 * onSuccess(0) gives IGNORED. Every member is synchronized on the instance.
 */
package com.pritezo.aikit.starburst

internal class StarBurstInitCallbackGate {

    private var activeGeneration = 0L
    /**
     * Holds the first result delivered for the current generation. A recovered success leaves it
     * at FIRST_FAILURE, so onFailure stays ignored afterwards.
     */
    private var terminalResult: StarBurstInitCallbackResult? = null
    private var isBtReady = false

    @Synchronized
    fun begin(): Long {
        activeGeneration++
        terminalResult = null
        isBtReady = false
        return activeGeneration
    }

    /** Starts a new generation so callbacks of earlier generations are ignored. */
    @Synchronized
    fun invalidate() {
        activeGeneration++
        terminalResult = null
        isBtReady = false
    }

    @Synchronized
    fun onSuccess(generation: Long): StarBurstInitCallbackResult =
        if (generation != activeGeneration) {
            StarBurstInitCallbackResult.IGNORED
        } else {
            when (terminalResult) {
                null -> {
                    terminalResult = StarBurstInitCallbackResult.FIRST_SUCCESS
                    isBtReady = true
                    StarBurstInitCallbackResult.FIRST_SUCCESS
                }
                StarBurstInitCallbackResult.FIRST_FAILURE -> {
                    // A success after the first failure recovers only once.
                    if (isBtReady) {
                        StarBurstInitCallbackResult.IGNORED
                    } else {
                        isBtReady = true
                        StarBurstInitCallbackResult.RECOVERED_SUCCESS
                    }
                }
                else -> StarBurstInitCallbackResult.IGNORED
            }
        }

    @Synchronized
    fun onFailure(generation: Long): StarBurstInitCallbackResult =
        if (generation != activeGeneration || terminalResult != null) {
            StarBurstInitCallbackResult.IGNORED
        } else {
            terminalResult = StarBurstInitCallbackResult.FIRST_FAILURE
            isBtReady = false
            StarBurstInitCallbackResult.FIRST_FAILURE
        }

    @Synchronized
    fun isCurrent(generation: Long): Boolean = generation == activeGeneration

    @Synchronized
    fun isReady(): Boolean = isBtReady
}
