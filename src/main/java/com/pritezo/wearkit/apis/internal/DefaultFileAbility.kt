/*
 * Implements WKFileAbility with no working file operation. Each request, pull, delete, clear and
 * rtsp call returns a Single, Observable or Completable that fails with a new
 * WKUnsupportedException when subscribed. None of these calls reads its arguments, such as
 * saveDir, path or quality. Only observeFileChange behaves differently: it returns a stream that
 * stays silent. Callers can read compat.isSupport, which is false, and skip the calls.
 */
package com.pritezo.wearkit.apis.internal

import com.pritezo.wearkit.apis.ability.file.WKFileAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.apis.model.file.WKFileTransferEvent
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File

class DefaultFileAbility : WKFileAbility {
    /**
     * Not supported; every other Compat member keeps its interface default.
     */
    override val compat: WKFileAbility.Compat = object : WKFileAbility.Compat {
        override val isSupport: Boolean = false
    }

    override fun requestFilesCount(): Single<Int> {
        return Single.error(WKUnsupportedException())
    }

    override fun requestFiles(): Single<List<WKFileInfo>> {
        return Single.error(WKUnsupportedException())
    }

    override fun pullFiles(saveDir: File?): Observable<WKFileTransferEvent> {
        return Observable.error(WKUnsupportedException())
    }

    override fun deleteFile(path: String): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun clearFile(): Completable {
        return Completable.error(WKUnsupportedException())
    }

    /**
     * Never emits, completes or errors, so a subscriber waits until it disposes instead of seeing
     * a failure.
     */
    override fun observeFileChange(): Observable<WKFileChange> {
        return Observable.never()
    }

    override fun rtsp(quality: Int): Observable<String> {
        return Observable.error(WKUnsupportedException())
    }
}
