package com.pritezo.wearkit.apis.ability.file

import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.apis.model.gps.WKEpoTimeInfo
import com.pritezo.wearkit.apis.model.gps.WKLocation
import com.pritezo.wearkit.apis.provider.WKEpoFileProvider
import com.pritezo.wearkit.apis.provider.WKLocationProvider
import com.pritezo.wearkit.base.download.ProgressResult
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File
import org.json.JSONException

/**
 * Some watches have built-in GPS.
 *
 * 1. Store the offline map of the mobile phone to the watch [pushOfflineMap].
 * 2. Remove offline maps from watches [deleteOfflineMap].
 * 3. List offline maps from watches [listOfflineMap] [listOfflineMapInfos]
 * 4. Request the offline map space of the watch [requestOfflineMapSpace].
 */
interface WKLocationMapAbility {

    val compat: Compat

    /**
     * @see WKLocationProvider
     */
    fun setLocation(provider: WKLocationProvider?) {
    }

    interface Compat {
        val isSupportOfflineMap: Boolean
        /**
         * Defaults to false, while isSupportOfflineMap has no default and every implementation
         * must supply it.
         */
        val isSupportEpo: Boolean
            get() = false
    }

    /**
     * Declares JSONException for Java callers; Kotlin itself does not enforce checked exceptions.
     */
    @Throws(JSONException::class)
    fun downloadOfflineMap(
        lat: Double,
        lng: Double,
        radius: Int,
        file: File? = null,
    ): Observable<ProgressResult<File>>

    @Throws(JSONException::class)
    fun setOfflineMap(lat: Double, lng: Double, radius: Int, name: String? = null): Observable<Int>

    fun pushOfflineMap(file: File, name: String? = null): Observable<Int>

    fun deleteOfflineMap(name: String): Completable

    fun listOfflineMap(): Single<List<String>>

    /**
     * Entries keep the order of the names from listOfflineMap.
     */
    fun listOfflineMapInfos(): Single<List<WKFileInfo>> {
        // Sizes are unknown here, so each entry gets -1
        return listOfflineMap().map { names -> names.map { WKFileInfo(it, -1) } }
    }

    fun requestOfflineMapSpace(): Single<WKDirSpace> {
        // The default reports -1 for both values, the same marker listOfflineMapInfos uses for
        // unknown sizes.
        return Single.just(WKDirSpace(-1, -1))
    }

    fun requestEpoTime(): Single<WKEpoTimeInfo> {
        // The default fails with WKUnsupportedException, unlike setLocation and clearEpo, which
        // complete.
        return Single.error(WKUnsupportedException())
    }

    fun setLocation(location: WKLocation): Completable {
        // The default completes without sending anything, so success here does not show that the
        // watch received the location.
        return Completable.complete()
    }

    fun clearEpo(): Completable {
        // The default completes without clearing anything.
        return Completable.complete()
    }

    /**
     * @param force Force update
     */
    fun updateEpo(force: Boolean, provider: WKEpoFileProvider): Observable<Int> {
        return Observable.error(WKUnsupportedException())
    }

    /**
     * @param force Force update
     */
    fun updateEpo(force: Boolean): Observable<Int> {
        // This default stands apart from the provider overload, so overriding one does not make
        // the other work.
        return Observable.error(WKUnsupportedException())
    }
}
