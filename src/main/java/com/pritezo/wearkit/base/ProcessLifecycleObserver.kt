package com.pritezo.wearkit.base

import io.reactivex.rxjava3.core.Observable

/**
 * Whether the app is in the foreground, as the kits see it.
 */
interface ProcessLifecycleObserver {

    fun isForeground(): Boolean

    /** The foreground state as it changes, starting with the current one. */
    fun observeIsForeground(): Observable<Boolean>

    /** When the app last left the foreground (elapsed realtime millis), or 0 if it never did. */
    fun getBackgroundTime(): Long = 0L
}

/** How long after leaving the foreground the app still counts as in the foreground. */
const val FOREGROUND_RECENTLY_MILLIS = 60_000L

/**
 * In the foreground, or left it less than [FOREGROUND_RECENTLY_MILLIS] ago.
 */
fun isForegroundRecently(observer: ProcessLifecycleObserver): Boolean {
    if (observer.isForeground()) return true
    val backgroundTime = observer.getBackgroundTime()
    return backgroundTime > 0 &&
        android.os.SystemClock.elapsedRealtime() - backgroundTime < FOREGROUND_RECENTLY_MILLIS
}
