package com.pritezo.aibuds.earphone

/**
 * For MutableLiveData observeForever: LiveData replays the current value to new observers.
 * Only the value captured before observe() is treated as sticky replay; later updates must not be swallowed.
 */
class StickyLiveDataReplayGuard<T : Any>(initialValue: T?) {

    private var pendingStickyValue: T? = initialValue

    /**
     * Only the first call can count as replay, and only for the very instance passed as
     * initialValue; equal but distinct values pass.
     */
    fun shouldHandle(value: T): Boolean {
        val isStickyReplay = value === pendingStickyValue
        pendingStickyValue = null
        return !isStickyReplay
    }
}
