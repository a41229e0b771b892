package com.pritezo.aibuds

/**
 * Holds one instance per key (a channel per FlutterEngine): asking with another key releases the
 * instance held for the old one before making the new one.
 */
class ScopedChannelInstance<T, K>(private val onRelease: (T) -> Unit) {
    private var key: K? = null
    private var instance: T? = null

    @Synchronized
    fun get(key: K, factory: () -> T): T {
        val current = instance
        if (current != null && this.key === key) return current
        clear()
        return factory().also {
            this.key = key
            instance = it
        }
    }

    @Synchronized
    fun clear() {
        val current = instance
        instance = null
        key = null
        if (current != null) onRelease(current)
    }
}
