/*
 * Declares the watch game UI contract. Callers read compat, query storage spaces, installed games,
 * cloud resources and a set of supported game integers, and install a file, with results returned
 * as Single or Observable values.
 */
package com.pritezo.wearkit.apis.ability.file

import com.pritezo.wearkit.apis.model.file.WKGameUIInfo
import com.pritezo.wearkit.apis.model.file.WKGameUIResources
import com.pritezo.wearkit.apis.model.file.WKGameUISpace
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

/**
 * @see WKFileAbility
 */
interface WKGameUIAbility {

    val compat: Compat

    fun requestSpaces(): Single<List<WKGameUISpace>>

    fun requestGames(): Single<List<WKGameUIInfo>>

    /**
     * spaceIndex defaults to null, so callers may leave out a target space.
     */
    fun install(file: File, spaceIndex: Int? = null): Observable<Int>

    fun requestCloudGameUIResources(): Single<List<WKGameUIResources>>

    fun requestSupportGames(): Single<Set<Int>>

    interface Compat {

        val isSupport: Boolean
    }
}
