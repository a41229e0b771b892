/*
 * Turns the connector's message stream into sleep-start notifications for WKSleepAbility.
 */
package com.pritezo.wearkit.fitcloud.ability.data

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.wearkit.apis.ability.data.WKSleepAbility
import io.reactivex.rxjava3.core.Observable

internal class SleepAbilityImpl(
    private val connector: FcConnector
) : WKSleepAbility {

    /**
     * Each SLEEP_START message becomes one emission of the constant 0x01, and other message types
     * are dropped; the stream lasts as long as the connector's message observable does.
     */
    @Deprecated("Use WKDeviceAbility.observeMessage instead")
    override fun observeSleepMessage(): Observable<Int> {
        return connector.messageFeature().observerMessage().filter {
            SleepStartPredicate.isSleepStart(it)
        }.map {
            SleepStartMapper.toSleepStartValue(it)
        }
    }

    private object SleepStartPredicate {
        fun isSleepStart(info: FcMessageInfo): Boolean {
            return info.type == FcMessageType.SLEEP_START
        }
    }

    /**
     * The message content is never read, so every sleep-start message yields the same value.
     */
    private object SleepStartMapper {
        fun toSleepStartValue(info: FcMessageInfo): Int {
            return 0x01
        }
    }
}
