package com.pritezo.wearkit.base.download

import android.content.Context
import android.net.Uri
import com.pritezo.wearkit.base.utils.FileUtil
import com.pritezo.wearkit.base.utils.UriUtil
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Copies content URIs (file, asset or content scheme) into [dir], with the progress and result of
 * a [FileDownloader].
 */
class UriCopyDownloader(
    private val context: Context,
    dir: File?,
    @Suppress("UNUSED_PARAMETER") timeoutMillis: Long,
) : FileDownloader(dir) {

    override fun open(url: String): Pair<InputStream, Long> {
        val uri = Uri.parse(url)
        val input = UriUtil.openInputStream(context, uri) ?: throw FileNotFoundException(url)
        return input to FileUtil.getUriLengthBytesFast(context, uri)
    }

    override fun getFileName(url: String): String {
        return FileUtil.getFileNameFromUri(context, Uri.parse(url)) ?: super.getFileName(url)
    }
}
