package com.pritezo.wearkit.base.download

import android.content.Context
import java.io.File
import java.io.InputStream

/**
 * Copies files of the app's assets (the "url" is the path in the assets) into [dir], with the
 * progress and result of a [FileDownloader].
 */
class AssetCopyDownloader(
    private val context: Context,
    dir: File?,
    @Suppress("UNUSED_PARAMETER") timeoutMillis: Long,
) : FileDownloader(dir) {

    override fun open(url: String): Pair<InputStream, Long> {
        val length = runCatching { context.assets.openFd(url).use { it.length } }.getOrDefault(-1L)
        return context.assets.open(url) to length
    }
}
