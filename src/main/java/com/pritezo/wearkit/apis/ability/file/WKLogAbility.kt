package com.pritezo.wearkit.apis.ability.file

import com.pritezo.wearkit.base.download.ProgressResult
import io.reactivex.rxjava3.core.Observable
import java.io.File

interface WKLogAbility {

    val compat: Compat

    interface Compat {
        val isSupport: Boolean
    }

    /** Pulls the device's log into a file, with the progress on the way. */
    fun pull(): Observable<ProgressResult<File>>
}
