/*
 * Turns the device's IntArray of supported game types into a HashSet. Duplicates and order are
 * dropped, and an empty array gives an empty set.
 */
package com.pritezo.wearkit.fitcloud.ability.file

import io.reactivex.rxjava3.functions.Function

internal object SupportedGamesMapper : Function<IntArray, Set<Int>> {
    override fun apply(t: IntArray): Set<Int> {
        return toIntSet(t)
    }

    private fun toIntSet(t: IntArray): Set<Int> {
        return t.toHashSet()
    }

}
