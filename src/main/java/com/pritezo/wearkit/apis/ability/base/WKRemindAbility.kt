package com.pritezo.wearkit.apis.ability.base

import com.pritezo.wearkit.apis.model.WKRemind
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface WKRemindAbility {

    val compat: Compat

    interface Compat {
        fun isSupport(): Boolean = true

        /** Whether the device has reminds of [type] (a subclass of [WKRemind.Type]). */
        fun isSupportType(type: Class<out WKRemind.Type>): Boolean

        /** Whether reminds of [type] have the [field] (one of the WKRemind field flags). */
        fun isSupportField(type: Class<out WKRemind.Type>, field: Int): Boolean

        val customRemindMaxNumber: Int
    }

    fun addOrUpdateRemind(vararg reminds: WKRemind): Completable
    fun deleteRemind(vararg types: WKRemind.Type.Custom): Completable
    fun requestRemind(type: WKRemind.Type): Single<Optional<WKRemind>>
    fun requestReminds(): Single<List<WKRemind>>
    fun setReminds(reminds: List<WKRemind>?): Completable
}
