package com.pritezo.aibuds

import com.pritezo.wearkit.apis.ability.dial.WKDialStyleAbility
import com.pritezo.wearkit.apis.model.dial.WKDialSpace

import io.reactivex.rxjava3.functions.Function

/** Pairs the create output with the free bytes of the first dial space (0 when there is none). */
internal class PairWithFreeSpace(private val output: WKDialStyleAbility.CreateOutput) :
    Function<List<WKDialSpace>, Pair<WKDialStyleAbility.CreateOutput, Long>> {
    /**
     * Only the first space counts. An empty list gives 0, so any non-empty dial file then fails
     * the storage check.
     */
    override fun apply(spaces: List<WKDialSpace>): Pair<WKDialStyleAbility.CreateOutput, Long> =
        Pair(output, spaces.firstOrNull()?.free ?: 0L)
}
