package com.pritezo.fitcloud.sdk.internal.ability.file

import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.ability.rtk.RtkFileAbility
import com.pritezo.fitcloud.sdk.model.file.FcDirSpace
import com.pritezo.fitcloud.sdk.model.file.FcFileInfo
import com.pritezo.fitcloud.sdk.model.file.FcFileTransferEvent
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

internal interface FileAbility {

    fun sendFile(type: FileType2, file: File): Observable<FcFileTransferEvent>

    fun deleteFile2(name: String, type: FileType2): Completable

    fun addFile(file: File, type: FileType2, name: String? = null): Observable<Int>

    fun listFileNames(type: FileType2): Single<List<String>>

    fun clearFiles(type: FileType2): Completable

    fun listFiles(type: FileType2): Single<List<FcFileInfo>>

    fun getFileCount(type: FileType2): Single<Int>

    fun getDirSpace(type: FileType2): Single<FcDirSpace>

    fun release()

    companion object {
        // Both implementations are wrapped in lazy and share this connector. Neither is
        // constructed until FileAbilityImpl first reads it, so an unused one is never created.
        fun create(connector: FcConnectorImpl): FileAbility {
            return FileAbilityImpl(
                connector,
                lazy { RtkFileAbility(connector) },
                lazy { DefaultFileAbility(connector) },
            )
        }
    }
}
