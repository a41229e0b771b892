package com.pritezo.wearkit.core.ability.file

import com.pritezo.wearkit.apis.ability.file.WKFileAbility
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.apis.model.file.WKFileTransferEvent
import com.pritezo.wearkit.core.ProxyWearKit
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

/**
 * Every call except observeFileChange resolves the current kit from proxySubject at call
 * time and throws NullPointerException when it holds none.
 */
internal class FileAbilityProxy(private val kitManager: ProxyWearKit) : WKFileAbility {

    override val compat: WKFileAbility.Compat
        get() = kitManager.proxySubject.value!!.fileAbility.compat

    override fun requestFilesCount(): Single<Int> {
        return kitManager.proxySubject.value!!.fileAbility.requestFilesCount()
    }

    override fun requestFiles(): Single<List<WKFileInfo>> {
        return kitManager.proxySubject.value!!.fileAbility.requestFiles()
    }

    override fun pullFiles(target: File?): Observable<WKFileTransferEvent> {
        return kitManager.proxySubject.value!!.fileAbility.pullFiles(target)
    }

    override fun deleteFile(path: String): Completable {
        return kitManager.proxySubject.value!!.fileAbility.deleteFile(path)
    }

    override fun clearFile(): Completable {
        return kitManager.proxySubject.value!!.fileAbility.clearFile()
    }

    /**
     * This follows kit changes. The stream waits for a kit and switches to each new kit's
     * file changes when the active kit is replaced.
     */
    override fun observeFileChange(): Observable<WKFileChange> {
        return kitManager.proxySubject.switchMap { it.fileAbility.observeFileChange() }
    }

    override fun rtsp(channel: Int): Observable<String> {
        return kitManager.proxySubject.value!!.fileAbility.rtsp(channel)
    }
}
