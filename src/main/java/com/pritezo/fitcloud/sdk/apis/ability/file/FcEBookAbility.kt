package com.pritezo.fitcloud.sdk.apis.ability.file

import android.net.Uri
import io.reactivex.rxjava3.core.Observable
import java.io.File
import java.nio.charset.Charset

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
