/*
 * Declares a sleep contract whose only member is deprecated.
 */
package com.pritezo.wearkit.apis.ability.data

import io.reactivex.rxjava3.core.Observable

interface WKSleepAbility {

    @Deprecated("Use WKDeviceAbility.observeMessage instead")
    fun observeSleepMessage(): Observable<Int>

}
