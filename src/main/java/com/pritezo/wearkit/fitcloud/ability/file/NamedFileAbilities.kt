/*
 * Adapts the SDK's music, e-book and album abilities to the kit's file abilities, with each
 * adapter holding one SDK ability and forwarding every call to it. Replies become kit models
 * through the two private extensions below. A file's path is therefore its name, and a path given
 * to deleteFile goes back to the SDK unchanged. Support flags are asked of the SDK ability on each
 * read and never cached. Only music reports changes; the e-book and album change streams stay
 * silent.
 */
package com.pritezo.wearkit.fitcloud.ability.file

import android.net.Uri
import com.pritezo.fitcloud.sdk.apis.ability.file.FcAlbumAbility
import com.pritezo.fitcloud.sdk.apis.ability.file.FcEBookAbility
import com.pritezo.fitcloud.sdk.apis.ability.file.FcMusicAbility
import com.pritezo.fitcloud.sdk.model.file.FcDirSpace
import com.pritezo.wearkit.apis.ability.file.WKAlbumAbility
import com.pritezo.wearkit.apis.ability.file.WKEBookAbility
import com.pritezo.wearkit.apis.ability.file.WKMusicAbility
import com.pritezo.wearkit.apis.model.file.WKDirSpace
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.apis.model.file.WKFileOp
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.nio.charset.Charset

/*
 * The music, e-book and album folders of a FitCloud watch. The SDK knows their files by name
 * only, so each file is reported with its name as the path and an unknown (0) size.
 */

private fun FcDirSpace.toWk() = WKDirSpace(total, free)

/**
 * Each name becomes one WKFileInfo with size 0, in the SDK's order; an empty list stays empty.
 */
private fun List<String>.toWkFiles() = map { WKFileInfo(it, 0L) }

internal class MusicAbilityAdapter(private val ability: FcMusicAbility) : WKMusicAbility {
    /**
     * All three flags come from the one SDK check, so request and delete are claimed exactly when
     * music as a whole is supported.
     */
    override val compat: WKMusicAbility.Compat = object : WKMusicAbility.Compat {
        override val isSupport: Boolean get() = ability.isSupport()
        override val isSupportRequest: Boolean get() = ability.isSupport()
        override val isSupportDelete: Boolean get() = ability.isSupport()
    }

    override fun requestDirSpace(): Single<WKDirSpace> = ability.requestDirSpace().map { it.toWk() }

    override fun requestFiles(): Single<List<WKFileInfo>> = ability.requestFiles().map { it.toWkFiles() }

    /**
     * The SDK's event is dropped and every change arrives as OTHERS with an empty path, so a
     * listener must call requestFiles to learn what changed.
     */
    override fun observeFileChange(): Observable<WKFileChange> =
        ability.observeFileChange().map { WKFileChange(WKFileOp.OTHERS, "") }

    /**
     * The name is not passed on; the SDK gets only the uri, and the emitted ints are whatever the
     * SDK's add emits.
     */
    override fun addFile(uri: Uri, name: String?): Observable<Int> = ability.addFile(uri)

    /**
     * The path here is a name as reported by requestFiles.
     */
    override fun deleteFile(path: String): Completable = ability.deleteFile(path)
}

internal class EBookAbilityAdapter(private val ability: FcEBookAbility) : WKEBookAbility {
    override val compat: WKEBookAbility.Compat = object : WKEBookAbility.Compat {
        override val isSupport: Boolean get() = ability.isSupport()
    }

    override fun requestDirSpace(): Single<WKDirSpace> = ability.requestDirSpace().map { it.toWk() }

    override fun requestFiles(): Single<List<WKFileInfo>> = ability.requestFiles().map { it.toWkFiles() }

    /**
     * Never emits and never completes, so a subscriber waits until it disposes.
     */
    override fun observeFileChange(): Observable<WKFileChange> = Observable.never()

    /**
     * The charset goes to the SDK unchanged, which decodes the book's text with it.
     */
    override fun addFile(uri: Uri, charset: Charset): Observable<Int> = ability.addFile(uri, charset)

    override fun deleteFile(path: String): Completable = ability.deleteFile(path)
}

internal class AlbumAbilityAdapter(private val ability: FcAlbumAbility) : WKAlbumAbility {
    override val compat: WKAlbumAbility.Compat = object : WKAlbumAbility.Compat {
        override val isSupport: Boolean get() = ability.isSupport()
    }

    override fun requestDirSpace(): Single<WKDirSpace> = ability.requestDirSpace().map { it.toWk() }

    override fun requestFiles(): Single<List<WKFileInfo>> = ability.requestFiles().map { it.toWkFiles() }

    /**
     * Like the e-book stream, this never emits or ends.
     */
    override fun observeFileChange(): Observable<WKFileChange> = Observable.never()

    override fun addFile(uri: Uri): Observable<Int> = ability.addFile(uri)

    override fun deleteFile(path: String): Completable = ability.deleteFile(path)
}
