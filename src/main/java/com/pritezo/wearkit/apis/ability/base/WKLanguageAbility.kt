/*
 * Reads and sets the device language as a one-byte code. It can also list the codes the device
 * accepts, when the compat flag says the device reports them.
 */
package com.pritezo.wearkit.apis.ability.base

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface WKLanguageAbility {

    val compat: Compat

    interface Compat {
        /** Whether the device tells which languages it has. */
        val isSupportLanguageList: Boolean
    }

    fun requestLanguage(): Single<Byte>

    fun setLanguage(language: Byte): Completable

    fun requestSupportLanguageList(): Single<List<Byte>>
}
