package com.pritezo.wearkit.base

import android.os.SystemClock
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * A [ProcessLifecycleObserver] that the app drives: it calls [setForeground] as its process
 * enters and leaves the foreground.
 */
open class ProcessLifecycleManager : ProcessLifecycleObserver {

    private val foreground = BehaviorSubject.createDefault(false)

    @Volatile
    private var backgroundTime = 0L

    fun setForeground(isForeground: Boolean) {
        if (!isForeground && foreground.value == true) {
            backgroundTime = SystemClock.elapsedRealtime()
        }
        foreground.onNext(isForeground)
    }

    override fun isForeground(): Boolean = foreground.value == true

    override fun observeIsForeground(): Observable<Boolean> = foreground.distinctUntilChanged()

    override fun getBackgroundTime(): Long = backgroundTime
}
