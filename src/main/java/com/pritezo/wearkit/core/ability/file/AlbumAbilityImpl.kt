/*
 * Forwards album space, file listing, adding and deletion to the album ability of the kit held by
 * proxySubject when each method runs. The file-change stream switchMaps over proxySubject, so
 * after a switch only the new kit's changes arrive.
 */
package com.pritezo.wearkit.core.ability.file

import android.net.Uri
import com.pritezo.wearkit.apis.ability.file.WKAlbumAbility
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * WKAlbumAbility of the kit current at each call; the change stream follows kit switches.
 */
internal class AlbumAbilityImpl(private val kitManager: ProxyWearKit) : WKAlbumAbility {

    /**
     * Throws NullPointerException while no kit is held; nothing is cached between calls.
     */
    private fun current(): WKAlbumAbility = kitManager.proxySubject.value!!.albumAbility

    override val compat: WKAlbumAbility.Compat
        get() = current().compat

    override fun requestDirSpace(): Single<WKDirSpace> = current().requestDirSpace()

    override fun requestFiles(): Single<List<WKFileInfo>> = current().requestFiles()

    override fun observeFileChange(): Observable<WKFileChange> =
        kitManager.proxySubject.switchMap { it.albumAbility.observeFileChange() }

    /**
     * The add stream is bound to the kit current when addFile is called.
     */
    override fun addFile(uri: Uri): Observable<Int> = current().addFile(uri)

    override fun deleteFile(path: String): Completable = current().deleteFile(path)
}
