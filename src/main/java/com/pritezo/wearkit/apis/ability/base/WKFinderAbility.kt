package com.pritezo.wearkit.apis.ability.base

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

interface WKFinderAbility {
    /** Makes the device ring. */
    fun findWatch(): Completable
    fun stopFindWatch(): Completable

    /** Tells the device that the phone it looked for was found. */
    fun foundPhone(): Completable

    /** The device's finder messages (it looks for the phone, or stops). */
    fun observeFinderMessage(): Observable<Int>
}
