package com.pritezo.wearkit.apis.ability.dial

import com.pritezo.wearkit.apis.model.dial.WKDialInfo
import com.pritezo.wearkit.apis.model.dial.WKDialSpace
import com.pritezo.wearkit.apis.model.dial.WKDialType
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

/** The dials (watch faces) on the device. */
interface WKDialAbility {

    val compat: Compat

    interface Compat {
        val isSupport: Boolean get() = false
        val dialMaxNumber: Int get() = 0
        fun isSupportUninstall(type: WKDialType): Boolean = false
    }

    fun requestDials(): Single<List<WKDialInfo>>
    fun observeDialsChange(): Observable<List<WKDialInfo>>
    fun requestSpaces(): Single<List<WKDialSpace>>
    fun select(dialId: String): Completable

    /** Installs the dial file into space [spaceIndex] (any free one when null); emits the progress. */
    fun install(dialId: String, file: File, spaceIndex: Int? = null): Observable<Int>
    fun uninstall(dialId: String): Completable
    fun uninstall(dialId: String, spaceIndex: Int): Completable
}
