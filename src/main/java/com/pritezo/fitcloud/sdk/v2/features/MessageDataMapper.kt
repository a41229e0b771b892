/*
 * Wraps a message's data as an Optional String; the cast throws ClassCastException if the data is
 * not a String.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.functions.Function

internal object MessageDataMapper : Function<FcMessageInfo, Optional<String>> {
    override fun apply(message: FcMessageInfo): Optional<String> {
        return Optional(message.data as String)
    }
}
