package com.pritezo.wearkit.apis.ability.file

import com.pritezo.wearkit.apis.model.file.WKSportUIInfo
import com.pritezo.wearkit.apis.model.file.WKSportUIResources
import com.pritezo.wearkit.apis.model.file.WKSportUISpace
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

/** The sport faces (UI of each sport) on the device. */
interface WKSportUIAbility {

    val compat: Compat

    interface Compat {
        val isSupport: Boolean
    }

    /** Installs a sport UI file into space [spaceIndex] (any free one when null); emits the progress. */
    fun install(file: File, spaceIndex: Int? = null): Observable<Int>
    fun requestSports(): Single<List<WKSportUIInfo>>
    fun requestSpaces(): Single<List<WKSportUISpace>>
    fun requestSupportSports(): Single<Set<Int>>
    fun requestCloudSportUIResources(): Single<List<WKSportUIResources>>
}
