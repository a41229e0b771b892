/*
 * Lets only prayer-switch change messages reach observePrayerSwitch.
 */
package com.pritezo.wearkit.fitcloud.ability.special

import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo

import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import io.reactivex.rxjava3.functions.Predicate

/**
 * Filter for messages that should emit [WKMuslimAbility.observePrayerSwitch].
 */
internal object PrayerSwitchMessageFilter : Predicate<FcMessageInfo> {
    /**
     * Any other type, including qibla and Hijri messages, returns false.
     */
    override fun test(t: FcMessageInfo): Boolean {
        return t.type == FcMessageType.PRAYER_SWITCH_CHANGE
    }
}
