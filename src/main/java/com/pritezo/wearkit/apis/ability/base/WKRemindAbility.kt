package com.pritezo.wearkit.apis.ability.base

import com.pritezo.wearkit.apis.model.WKRemind
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface WKRemindAbility {

    val compat: Compat

    interface Compat

    fun addOrUpdateRemind(vararg reminds: WKRemind): Completable
    fun deleteRemind(vararg types: WKRemind.Type.Custom): Completable
    fun requestRemind(type: WKRemind.Type): Single<Optional<WKRemind>>
    fun requestReminds(): Single<List<WKRemind>>
    fun setReminds(reminds: List<WKRemind>?): Completable
}
