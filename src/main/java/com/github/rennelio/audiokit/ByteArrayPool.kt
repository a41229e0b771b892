/*
 * Keeps byte-array wrappers for reuse, tracked by their isIdle flag.
 */
package com.github.rennelio.audiokit

import timber.log.Timber

/**
 * 字节缓存池
 */
class ByteArrayPool {
    private val caches: ArrayList<ByteArrayWrapper> = ArrayList(12)

    /**
     * Returns the first idle wrapper at least size long, which may be larger; otherwise appends a
     * new exact-size one. isIdle is not changed here.
     */
    fun take(size: Int): ByteArrayWrapper {
        caches.forEach {
            if (it.isIdle && it.obj.size >= size) {
                return it
            }
        }

        val byteArray: ByteArray = ByteArray(size)
        val wrapper = ByteArrayWrapper(byteArray)
        caches.add(wrapper)
        return wrapper
    }

    fun reset() {
        caches.forEach {
            Timber.tag("ByteArrayPool").i("cache size:%d isIdle:%b", it.obj.size, it.isIdle)
            it.isIdle = true
        }
    }
}
