package com.pritezo.wearkit.apis.model.message

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention

/**
 * The sleep record of the watch has changed, it is recommended that you sync the sleep record to your own database.
 *
 * -[START] Sleep recording started. Reminder that new sleep has started
 *
 * @see WKDeviceAbility.observeMessage
 */
@Deprecated("Use WKDeviceAbility.observeMessage instead")
@Retention(AnnotationRetention.BINARY)
@IntDef(WKSleepMessage.START)
annotation class WKSleepMessage {
    companion object {
        const val START = 1
    }
}
