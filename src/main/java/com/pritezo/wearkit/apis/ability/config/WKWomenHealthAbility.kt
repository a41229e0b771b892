package com.pritezo.wearkit.apis.ability.config

import com.pritezo.wearkit.apis.model.config.WKWomenHealthConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

interface WKWomenHealthAbility {

    val compat: Compat

    interface Compat {
        fun isSupport(): Boolean = true

        /** Whether the reminders may be chosen one by one (flags) rather than all or none. */
        fun isSupportRemindFlags(): Boolean = false
    }

    val config: WKWomenHealthConfig
    fun observeConfig(replay: Boolean): Observable<WKWomenHealthConfig>
    fun setConfig(config: WKWomenHealthConfig): Completable
}
