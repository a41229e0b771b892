/*
 * Declares operations on device files grouped by FileType2: sending with progress events, adding,
 * deleting, listing, counting, clearing, directory space and release. create returns a
 * FileClientRouter that holds FileAbilityDelegate and LegacyFileAbility behind lazy, so neither is
 * built until the router first reads it.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file

import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.ability.rtk.FileAbilityDelegate
import com.pritezo.fitcloud.sdk.model.file.FcDirSpace
import com.pritezo.fitcloud.sdk.model.file.FcFileInfo
import com.pritezo.fitcloud.sdk.model.file.FcFileTransferEvent
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

internal interface FileAbility {

    fun sendFile(category: FileType2, saveDir: File): Observable<FcFileTransferEvent>

    fun deleteFile2(name: String, category: FileType2): Completable

    fun addFile2(file: File, category: FileType2, fileName: String? = null): Observable<Int>

    fun requestFiles(category: FileType2): Single<List<String>>

    fun clearFiles(category: FileType2): Completable

    fun listFiles(category: FileType2): Single<List<FcFileInfo>>

    fun getFileCount(category: FileType2): Single<Int>

    fun getDirSpace(category: FileType2): Single<FcDirSpace>

    fun release()

    companion object {
        fun create(connector: FcConnectorImpl): FileAbility {
            return FileClientRouter(
                connector,
                lazy { FileAbilityDelegate(connector) },
                lazy { LegacyFileAbility(connector) },
            )
        }
    }
}
