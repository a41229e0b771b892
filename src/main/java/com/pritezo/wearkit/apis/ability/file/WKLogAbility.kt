package com.pritezo.wearkit.apis.ability.file

import com.pritezo.wearkit.base.download.ProgressResult
import io.reactivex.rxjava3.core.Observable
import java.io.File

interface WKLogAbility {

    val compat: Compat

    interface Compat

    fun pull(): Observable<ProgressResult<File>>
}
