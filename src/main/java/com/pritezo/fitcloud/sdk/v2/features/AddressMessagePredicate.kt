/*
 * Passes only messages whose type is AUDIO_DEVICE_ADDRESS; AudioDeviceFeature uses it to pick out
 * the address reports it stores and bonds with.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import io.reactivex.rxjava3.functions.Predicate

internal object AddressMessagePredicate : Predicate<FcMessageInfo> {
    override fun test(message: FcMessageInfo): Boolean {
        return message.type == FcMessageType.AUDIO_DEVICE_ADDRESS
    }
}
