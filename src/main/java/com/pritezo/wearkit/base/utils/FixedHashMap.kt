package com.pritezo.wearkit.base.utils

/**
 * A map whose keys are fixed: [putUnLimit] adds keys (the ones a device supports), [put] only
 * changes the value of a key already there and ignores others.
 */
class FixedHashMap<K, V> : LinkedHashMap<K, V>() {

    override fun put(key: K, value: V): V? {
        if (!containsKey(key)) return null
        return super.put(key, value)
    }

    override fun putAll(from: Map<out K, V>) {
        for ((k, v) in from) put(k, v)
    }

    fun putUnLimit(key: K, value: V): V? = super.put(key, value)
}
