/*
 * Passes compat and pull on to the log ability of the kit that proxySubject holds at call time,
 * and throws NullPointerException when none is held.
 */
package com.pritezo.wearkit.core.ability.file

import com.pritezo.wearkit.apis.ability.file.WKLogAbility
import com.pritezo.wearkit.base.download.ProgressResult
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Observable
import java.io.File

internal class LogAbilityProxy(private val kitManager: ProxyWearKit) : WKLogAbility {

    override val compat: WKLogAbility.Compat
        get() = kitManager.proxySubject.value!!.logAbility.compat

    override fun pull(): Observable<ProgressResult<File>> {
        return kitManager.proxySubject.value!!.logAbility.pull()
    }
}
