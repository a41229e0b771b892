/*
 * Holds volatile cancel and error state; isAlive turns false once cancelled or an error is set.
 */
package com.github.rennelio.audiokit

class CancelSignal {

    @Volatile
    var isCancelled: Boolean = false
        private set

    @Volatile
    internal var error: Throwable? = null

    internal val isAlive: Boolean
        get() = error == null && !isCancelled

    fun cancel() {
        isCancelled = true
    }
}
