/*
 * Hands the bin file to the otaAbility of the kit that proxySubject holds when ota is called, and
 * throws NullPointerException if none is held.
 */
package com.pritezo.wearkit.core.ability.file

import com.pritezo.wearkit.apis.ability.file.WKOtaAbility
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Observable
import java.io.File

internal class OtaAbilityProxy(private val kitManager: ProxyWearKit) : WKOtaAbility {
    override fun ota(bin: File): Observable<Int> {
        return kitManager.proxySubject.value!!.otaAbility.ota(bin)
    }
}
