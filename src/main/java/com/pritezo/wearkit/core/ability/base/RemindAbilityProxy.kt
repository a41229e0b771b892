/*
 * Forwards reminder operations to the remind ability of the delegate in ProxyWearKit's
 * proxySubject, looking that delegate up again on every call.
 */
package com.pritezo.wearkit.core.ability.base

import com.pritezo.wearkit.apis.ability.base.WKRemindAbility
import com.pritezo.wearkit.apis.model.WKRemind
import com.pritezo.wearkit.base.utils.Optional
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

internal class RemindAbilityProxy(private val kitManager: ProxyWearKit) :
    WKRemindAbility {

    override val compat: WKRemindAbility.Compat
        get() = kitManager.proxySubject.value!!.remindAbility.compat

    /**
     * The spread operator re-expands the vararg array so the delegate receives the same reminds as
     * separate arguments; a call with no arguments passes an empty array through.
     */
    override fun addOrUpdateRemind(vararg reminds: WKRemind): Completable {
        return kitManager.proxySubject.value!!.remindAbility.addOrUpdateRemind(*reminds)
    }

    override fun deleteRemind(vararg types: WKRemind.Type.Custom): Completable {
        return kitManager.proxySubject.value!!.remindAbility.deleteRemind(*types)
    }

    override fun requestRemind(type: WKRemind.Type): Single<Optional<WKRemind>> {
        return kitManager.proxySubject.value!!.remindAbility.requestRemind(type)
    }

    override fun requestReminds(): Single<List<WKRemind>> {
        return kitManager.proxySubject.value!!.remindAbility.requestReminds()
    }

    /**
     * A null list is passed on as is, so its handling is left to the delegate.
     */
    override fun setReminds(reminds: List<WKRemind>?): Completable {
        return kitManager.proxySubject.value!!.remindAbility.setReminds(reminds)
    }

}
