package com.pritezo.wearkit.apis.ability.base

import io.reactivex.rxjava3.core.Completable

interface WKTimeAbility {

    /** Sets the device's clock to the phone's. */
    fun applySystemTime(): Completable

    /** Sets the device's clock to [timestamp] (millis). */
    fun setTime(timestamp: Long): Completable

    /** Sets the device's clock to [timestamp] (millis), with the 12/24-hour [timeSystem]. */
    fun setTime(timestamp: Long, timeSystem: Int): Completable
}
