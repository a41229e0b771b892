/*
 * Tells ProcessLifecycleManager whether the app process is in the foreground; the other callbacks
 * only call the DefaultLifecycleObserver defaults.
 */
package com.pritezo.aibuds

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.pritezo.wearkit.base.ProcessLifecycleManager

class MyProcessLifecycleManager : ProcessLifecycleManager(), DefaultLifecycleObserver {


    override fun onCreate(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onCreate(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onDestroy(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onResume(owner)
    }

    /**
     * ProcessLifecycleOwner sends onStart when the first activity starts and onStop, after a short
     * delay, once the last one stops.
     */
    override fun onStart(owner: LifecycleOwner) {
        setForeground(true)
    }

    override fun onStop(owner: LifecycleOwner) {
        setForeground(false)
    }
}
