package com.pritezo.aibuds

import io.reactivex.rxjava3.functions.Consumer

/**
 * Clears the resources cache when the constraint request fails.
 */
internal object ResourcesCacheReset : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        // Same lock as ConstraintJsonMapper. The throwable is neither logged nor rethrown.
        synchronized(DeviceManager) { DeviceManager.resourcesCache = null }
    }
}
