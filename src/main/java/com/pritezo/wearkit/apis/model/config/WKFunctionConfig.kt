/*
 * Stores app feature switches as bits of one Int, where each Flag constant is a distinct power of
 * two and isFlagEnabled tests a bit through FlagUtil. Builder changes a mutable copy of the bits
 * and create wraps them in a new config, and toBuilder seeds a builder from an existing config's
 * value.
 */
package com.pritezo.wearkit.apis.model.config

import com.pritezo.wearkit.base.utils.FlagUtil
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * App feature configuration.
 */
data class WKFunctionConfig(

    @get:Flag
    internal val value: Int = 0
) {

    /**
     * BINARY retention keeps the annotation in compiled class files but hides it from runtime
     * reflection.
     */
    @Retention(AnnotationRetention.BINARY)
    annotation class Flag {
        companion object {
            const val WEAR_HAND = 0x01
            const val TIME_FORMAT = 0x02
            const val WEATHER = 0x04
            const val HEALTH_ENHANCED = 0x08
        }
    }

    /**
     * toBuilder reads the stored bits through this accessor.
     */
    fun __getValue(): Int = value

    /**
     * Indicates if the desired function feature is enabled.
     */
    fun isFlagEnabled(@Flag flag: Int): Boolean = FlagUtil.isFlagEnabled(value, flag)

    class Builder(@get:Flag private var value: Int = 0) {
        fun setFlagEnabled(@Flag flag: Int, isEnabled: Boolean): Builder {
            this.value = if (isEnabled) FlagUtil.addFlag(this.value, flag)
            else FlagUtil.clearFlag(this.value, flag)
            // Returning this lets several calls chain before create().
            return this
        }

        fun create(): WKFunctionConfig = WKFunctionConfig(value)
    }
}

/** A builder that starts from this config's flags. */
fun WKFunctionConfig.toBuilder(): WKFunctionConfig.Builder = WKFunctionConfig.Builder(__getValue())
