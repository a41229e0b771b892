/*
 * Passes qibla and Hijri calendar messages, the only types MessageTypeMapper maps without
 * throwing.
 */
package com.pritezo.wearkit.fitcloud.ability.special

import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo

import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import io.reactivex.rxjava3.functions.Predicate

/**
 * Filter for messages that should emit [WKMuslimAbility.observeMuslimMessage]:
 * message types 113 and 114.
 */
internal object QiblaHijriMessageFilter : Predicate<FcMessageInfo> {
    override fun test(t: FcMessageInfo): Boolean {
        // This check must match MessageTypeMapper's cases, or the mapper reaches its error branch.
        return t.type == FcMessageType.QIBLA || t.type == FcMessageType.HIJRI_CALENDAR
    }
}
