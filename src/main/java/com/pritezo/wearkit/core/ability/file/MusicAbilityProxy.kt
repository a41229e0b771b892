/*
 * Passes music file calls on to the current kit. compat, requestFiles, requestDirSpace, addFile
 * and deleteFile read proxySubject with !! at call time and throw NullPointerException when no kit
 * is held. observeFileChange instead switchMaps over proxySubject through a stateless singleton
 * mapper, so it waits for a kit and follows each replacement.
 */
package com.pritezo.wearkit.core.ability.file

import android.net.Uri
import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.ability.file.WKMusicAbility
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function

internal class MusicAbilityProxy(private val kitManager: ProxyWearKit) : WKMusicAbility {

    override val compat: WKMusicAbility.Compat
        get() = kitManager.proxySubject.value!!.musicAbility.compat

    override fun requestFiles(): Single<List<WKFileInfo>> {
        return kitManager.proxySubject.value!!.musicAbility.requestFiles()
    }

    override fun requestDirSpace(): Single<WKDirSpace> {
        return kitManager.proxySubject.value!!.musicAbility.requestDirSpace()
    }

    override fun addFile(uri: Uri, name: String?): Observable<Int> {
        return kitManager.proxySubject.value!!.musicAbility.addFile(uri, name)
    }

    override fun deleteFile(path: String): Completable {
        return kitManager.proxySubject.value!!.musicAbility.deleteFile(path)
    }

    override fun observeFileChange(): Observable<WKFileChange> {
        // When proxySubject emits a new kit, switchMap disposes the previous kit's change stream,
        // so the changes seen come only from the latest kit.
        return kitManager.proxySubject.switchMap(FileChangeMapper)
    }

    /**
     * Holds no state, so this single object can serve every observeFileChange subscription.
     */
    private object FileChangeMapper : Function<WKWearKit, ObservableSource<out WKFileChange>> {
        override fun apply(kit: WKWearKit): ObservableSource<out WKFileChange> {
            return kit.musicAbility.observeFileChange()
        }
    }
}
