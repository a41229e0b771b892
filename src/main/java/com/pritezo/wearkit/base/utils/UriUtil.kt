package com.pritezo.wearkit.base.utils

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.InputStream

object UriUtil {

    private const val ASSET_PREFIX = "/android_asset/"

    /** Opens file, asset (file:///android_asset/...) and content URIs; null when it can't. */
    @JvmStatic
    fun openInputStream(context: Context, uri: Uri): InputStream? {
        return runCatching {
            val path = uri.path
            if ((uri.scheme == null || uri.scheme == "file") && path != null) {
                if (path.startsWith(ASSET_PREFIX)) {
                    context.assets.open(path.removePrefix(ASSET_PREFIX))
                } else {
                    File(path).inputStream()
                }
            } else {
                context.contentResolver.openInputStream(uri)
            }
        }.getOrNull()
    }

    /**
     * The local file behind [uri]: the file itself for a file URI, else a copy in the cache
     * ([FilePath.copy], which the caller deletes when done); null when it can't be read.
     */
    @JvmStatic
    fun getFilePath(context: Context, uri: Uri): FilePath? {
        val file = FileUtil.uriTempFile(context, uri) ?: return null
        val isOwnFile = (uri.scheme == null || uri.scheme == "file") && uri.path == file.path
        return FilePath(file.path, !isOwnFile)
    }

    /** A local [path], and whether it is a temporary [copy]. */
    data class FilePath(val path: String?, val copy: Boolean)

    /** Whether the content is an MP4 (ISO base media) video: its first box is "ftyp". */
    @JvmStatic
    fun isVideoMP4(context: Context, uri: Uri): Boolean {
        val type = runCatching { context.contentResolver.getType(uri) }.getOrNull()
        if (type != null) return type == "video/mp4"
        val header = openInputStream(context, uri)?.use { input ->
            val bytes = ByteArray(8)
            if (input.read(bytes) == 8) bytes else null
        } ?: return false
        return header[4] == 'f'.code.toByte() && header[5] == 't'.code.toByte() &&
            header[6] == 'y'.code.toByte() && header[7] == 'p'.code.toByte()
    }
}
