package com.pritezo.fitcloud.sdk.internal.ability.data

import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate

/** Lets through the watch's "sport state changed" messages (type 96, a (mode, value) pair). */
internal object SportStateFilter : Predicate<FcMessageInfo> {
    override fun test(message: FcMessageInfo): Boolean = message.type == FcMessageType.SPORT_STATE_CHANGED && message.data is Pair<*, *>
}

/** The (sport mode, data length) pair of a message [SportStateFilter] let through. */
internal object SportStateMapper : Function<FcMessageInfo, Pair<Int, Int?>> {
    override fun apply(message: FcMessageInfo): Pair<Int, Int?> {
        val pair = message.data as Pair<*, *>
        return Pair(pair.first as Int, pair.second as Int?)
    }
}
