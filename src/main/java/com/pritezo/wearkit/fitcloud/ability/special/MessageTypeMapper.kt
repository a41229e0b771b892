package com.pritezo.wearkit.fitcloud.ability.special

import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo

import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import io.reactivex.rxjava3.functions.Function

/**
 * Maps an already-filtered [FcMessageInfo] to the muslim message kind:
 * type 113 to 1, type 114 to 2.
 *
 * @throws IllegalStateException if called with any other message type
 */
internal object MessageTypeMapper : Function<FcMessageInfo, Int> {
    /**
     * The error from the else branch terminates observeMuslimMessage's stream rather than skipping
     * one message.
     */
    override fun apply(t: FcMessageInfo): Int {
        return when (t.type) {
            FcMessageType.HIJRI_CALENDAR -> 1
            FcMessageType.QIBLA -> 2
            else -> error("Unreachable: filter must guarantee only QIBLA/HIJRI_CALENDAR")
        }
    }
}
