package com.pritezo.wearkit.base.utils

/**
 * A value that may be absent, for Rx streams, which cannot carry null.
 */
data class Optional<T>(val value: T?) {

    fun isEmpty(): Boolean = value == null

    fun isNotEmpty(): Boolean = value != null

    companion object {
        @JvmStatic
        fun <T> of(value: T?): Optional<T> = Optional(value)

        @JvmStatic
        fun <T> empty(): Optional<T> = Optional(null)
    }
}
