/*
 * Passes only change type 2, so the 0 used for skipped notifications is dropped.
 */
package com.pritezo.wearkit.prototb.internal.ability.dial

import io.reactivex.rxjava3.functions.Predicate

internal object StateTwoFilter : Predicate<Int> {
    override fun test(t: Int): Boolean {
        return t == 2
    }
}
