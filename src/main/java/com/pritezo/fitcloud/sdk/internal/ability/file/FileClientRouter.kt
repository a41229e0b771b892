/*
 * Implements FileAbility by forwarding every call to one of two lazily created clients, chosen per
 * category: tp when LegacyFileAbility.isSupported reports the category as supported for this
 * connector, rtk otherwise. The check runs again on each call, so routing follows the connector's
 * state at that moment.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file

import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.model.file.FcDirSpace
import com.pritezo.fitcloud.sdk.model.file.FcFileInfo
import com.pritezo.fitcloud.sdk.model.file.FcFileTransferEvent
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

/**
 * Routes each [FileType2] category to the rtk or the tp [FileAbility] client.
 */
internal class FileClientRouter(
    private val connector: FcConnectorImpl,
    // 懒加载：只有分类实际路由到的客户端才会被初始化。
    private val rtk: Lazy<FileAbility>,
    private val tp: Lazy<FileAbility>,
) : FileAbility {

    /**
     * Reading value here is what first constructs the chosen client; the other Lazy stays
     * uninitialized until some category routes to it.
     */
    private fun clientFor(category: FileType2): FileAbility =
        (if (LegacyFileAbility.isSupported(connector, category)) tp else rtk).value

    /**
     * Checking isInitialized first avoids constructing a client only to release it, so an unused
     * client is never built.
     */
    override fun release() {
        if (rtk.isInitialized()) rtk.value.release()
        if (tp.isInitialized()) tp.value.release()
    }

    /**
     * Each operation hands the same category to both the routing check and the chosen client, so
     * under unchanged connector state a category's listing, transfers and deletions reach one
     * client.
     */
    override fun listFiles(category: FileType2): Single<List<FcFileInfo>> = clientFor(category).listFiles(category)
    override fun requestFiles(category: FileType2): Single<List<String>> = clientFor(category).requestFiles(category)
    override fun getFileCount(category: FileType2): Single<Int> = clientFor(category).getFileCount(category)
    override fun getDirSpace(category: FileType2): Single<FcDirSpace> = clientFor(category).getDirSpace(category)
    override fun clearFiles(category: FileType2): Completable = clientFor(category).clearFiles(category)
    override fun addFile2(file: java.io.File, category: FileType2, fileName: String?): Observable<Int> =
        clientFor(category).addFile2(file, category, fileName)

    override fun deleteFile2(name: String, category: FileType2): Completable =
        clientFor(category).deleteFile2(name, category)

    override fun sendFile(category: FileType2, saveDir: java.io.File): Observable<FcFileTransferEvent> =
        clientFor(category).sendFile(category, saveDir)
}
