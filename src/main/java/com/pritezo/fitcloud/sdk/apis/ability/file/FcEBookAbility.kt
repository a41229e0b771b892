package com.pritezo.fitcloud.sdk.apis.ability.file

import android.net.Uri
import com.pritezo.fitcloud.sdk.model.file.FcDirSpace
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File
import java.nio.charset.Charset

/** The e-books of the watch: text files sent from the phone. */
interface FcEBookAbility {

    fun isSupport(): Boolean

    /** Adds the text at [uri], read in [charset]; emits the progress in percent. */
    fun addFile(uri: Uri, charset: Charset): Observable<Int>

    fun deleteFile(name: String): Completable

    fun requestDirSpace(): Single<FcDirSpace>

    fun requestFiles(): Single<List<String>>
}

/**
 * These overloads default the charset to UTF-8 and turn a File into a file Uri through
 * Uri.fromFile.
 */
fun FcEBookAbility.addFile(file: File): Observable<Int> {
    return addFile(Uri.fromFile(file), Charsets.UTF_8)
}

fun FcEBookAbility.addFile(file: File, charset: Charset): Observable<Int> {
    return addFile(Uri.fromFile(file), charset)
}

fun FcEBookAbility.addFile(uri: Uri): Observable<Int> {
    return addFile(uri, Charsets.UTF_8)
}
