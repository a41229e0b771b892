package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import io.reactivex.rxjava3.functions.Predicate

/**
 * Passes only type 10001 messages, whose data the subscriber casts to String.
 */
internal object AddressMessagePredicate : Predicate<FcMessageInfo> {
    override fun test(message: FcMessageInfo): Boolean {
        return message.type == 10001
    }
}
