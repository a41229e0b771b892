/*
 * Same type test as AddressMessagePredicate; observeAddress2 uses it to pick address reports from
 * the message subject.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import io.reactivex.rxjava3.functions.Predicate

internal object ObservedMessagePredicate : Predicate<FcMessageInfo> {
    override fun test(message: FcMessageInfo): Boolean {
        return message.type == FcMessageType.AUDIO_DEVICE_ADDRESS
    }
}
