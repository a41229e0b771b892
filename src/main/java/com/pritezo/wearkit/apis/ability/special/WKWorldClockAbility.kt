/*
 * Reads and replaces the device's list of world clocks; compat tells whether the device has them
 * and gives worldClockMaxNumber as the limit on their count.
 */
package com.pritezo.wearkit.apis.ability.special

import com.pritezo.wearkit.apis.model.special.WKWorldClock
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface WKWorldClockAbility {

    val compat: Compat

    interface Compat {
        val isSupport: Boolean
        val worldClockMaxNumber: Int
    }

    fun requestClocks(): Single<List<WKWorldClock>>
    fun setClocks(clocks: List<WKWorldClock>?): Completable
}
