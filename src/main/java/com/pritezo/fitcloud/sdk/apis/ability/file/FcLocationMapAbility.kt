package com.pritezo.fitcloud.sdk.apis.ability.file

import com.pritezo.fitcloud.sdk.model.file.FcDirSpace
import com.pritezo.fitcloud.sdk.model.file.FcFileInfo
import com.pritezo.wearkit.base.download.ProgressResult
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import org.json.JSONException
import java.io.File

/**
 * setOfflineMap and downloadOfflineMap declare JSONException, so Kotlin callers get no
 * compile-time reminder to handle it.
 */
interface FcLocationMapAbility {

    fun isSupport(): Boolean

    fun listOfflineMap(): Single<List<String>>

    /**
     * Default implementation, maps the names of [listOfflineMap] with size -1.
     * If you have corresponding capabilities, override it.
     */
    fun listOfflineMapInfos(): Single<List<FcFileInfo>> {
        // A size of -1 marks the size as unknown, since listOfflineMap gives only names.
        return listOfflineMap().map { list -> list.map { name -> FcFileInfo(name, -1) } }
    }

    fun deleteOfflineMap(name: String): Completable

    /**
     * Default implementation, returns [-1, -1].
     * If you have corresponding capabilities, override it.
     */
    fun requestOfflineMapSpace(): Single<FcDirSpace> {
        // -1 in both fields means the space is not reported.
        return Single.just(FcDirSpace(-1, -1))
    }

    /**
     * @return download percent
     */
    @Throws(JSONException::class)
    fun setOfflineMap(
        lat: Double,
        lng: Double,
        radius: Int,
        name: String? = null
    ): Observable<Int>

    /**
     * @param name sending file name
     * @return sending percent
     */
    fun pushOfflineMap(file: File, name: String? = null): Observable<Int>

    /**
     * @return download progress
     */
    @Throws(JSONException::class)
    fun downloadOfflineMap(
        lat: Double,
        lng: Double,
        radius: Int,
        file: File? = null
    ): Observable<ProgressResult<File>>
}
