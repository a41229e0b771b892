package com.pritezo.wearkit.apis.model.message

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

/**
 * Message actively sent by the device
 *
 * @param type [Type]
 * @param data See [Type]
 */
data class WKMessage(
        @Type
        val type: Int,
        val data: Any? = null
) {
    /**
     * SOURCE retention makes this a lint check at compile time only, so any other Int still gets
     * through at runtime.
     */
    @IntDef(Type.ACTIVITY_CHANGE, Type.SLEEP_START, Type.HEART_RATE_ALARM)
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.VALUE_PARAMETER)
    annotation class Type {
        companion object {
            const val ACTIVITY_CHANGE = 1
            const val SLEEP_START = 2
            const val HEART_RATE_ALARM = 3
        }
    }
}
