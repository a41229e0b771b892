/*
 * Forwards e-book space, file listing, adding and deletion to the e-book ability of the kit held
 * by proxySubject at each call. observeFileChange alone follows kit switches, by switchMap.
 */
package com.pritezo.wearkit.core.ability.file

import android.net.Uri
import com.pritezo.wearkit.apis.ability.file.WKEBookAbility
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.nio.charset.Charset

/**
 * WKEBookAbility of the kit current at each call; the change stream follows kit switches.
 */
internal class EBookAbilityImpl(private val kitManager: ProxyWearKit) : WKEBookAbility {

    /**
     * Throws while proxySubject holds no kit; resolved anew on every call.
     */
    private fun current(): WKEBookAbility = kitManager.proxySubject.value!!.eBookAbility

    override val compat: WKEBookAbility.Compat
        get() = current().compat

    override fun requestDirSpace(): Single<WKDirSpace> = current().requestDirSpace()

    override fun requestFiles(): Single<List<WKFileInfo>> = current().requestFiles()

    override fun observeFileChange(): Observable<WKFileChange> =
        kitManager.proxySubject.switchMap { it.eBookAbility.observeFileChange() }

    /**
     * The charset is passed on unchanged with the uri; the stream targets the kit current at this
     * call.
     */
    override fun addFile(uri: Uri, charset: Charset): Observable<Int> = current().addFile(uri, charset)

    override fun deleteFile(path: String): Completable = current().deleteFile(path)
}
