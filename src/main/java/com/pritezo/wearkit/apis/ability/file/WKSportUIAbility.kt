package com.pritezo.wearkit.apis.ability.file

import com.pritezo.wearkit.apis.model.file.WKSportUIInfo
import com.pritezo.wearkit.apis.model.file.WKSportUIResources
import com.pritezo.wearkit.apis.model.file.WKSportUISpace
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

interface WKSportUIAbility {

    val compat: Compat

    interface Compat

    fun install(file: File, offset: Int?): Observable<Int>
    fun requestSports(): Single<List<WKSportUIInfo>>
    fun requestSpaces(): Single<List<WKSportUISpace>>
    fun requestSupportSports(): Single<Set<Int>>
    fun requestCloudSportUIResources(): Single<List<WKSportUIResources>>
}
