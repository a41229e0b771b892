/*
 * Reads and writes a UGreenConfig on the device, and adds DanMu messages or clears them by index.
 * The compat flag defaults to no DanMu support.
 */
package com.pritezo.wearkit.apis.ability.b2b

import com.pritezo.wearkit.apis.model.b2b.UGreenConfig
import com.pritezo.wearkit.apis.model.b2b.UGreenDanMu
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface UGreenAbility {

    val compat: Compat

    interface Compat {
        val isSupportDanMu: Boolean get() = false
    }

    fun requestConfig(): Single<UGreenConfig>
    fun setConfig(config: UGreenConfig): Completable
    fun addDanMu(message: List<UGreenDanMu>): Completable
    fun clearDanMu(index: Int): Completable
}
