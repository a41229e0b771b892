/*
 * Turns a File into an OkHttp request body that streams the file's bytes when written. The content
 * type is the one passed in or, failing that, one guessed from the file extension.
 */
package com.daltenix.tts

import android.webkit.MimeTypeMap
import java.io.File
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * 将 File 转换为 RequestBody
 * @param mediaType 文件的 MediaType（可选，默认根据扩展名推断）
 */
fun File.toRequestBody(mediaType: MediaType? = null): RequestBody {
    // If no type is passed and the extension has no known MIME mapping, the body has a null
    // content type.
    val mimeType = mediaType ?: MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(this.absolutePath))
        ?.toMediaTypeOrNull()

    return object : RequestBody() {
        override fun contentType(): MediaType? = mimeType

        // The length is read each time OkHttp asks, so it matches the file at that moment.
        override fun contentLength(): Long = this@toRequestBody.length()

        override fun writeTo(sink: BufferedSink) {
            // Each write opens a fresh source and closes it afterwards, so the body can be written
            // more than once.
            this@toRequestBody.source().use { source ->
                sink.writeAll(source)
            }
        }
    }
}
