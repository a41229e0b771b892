/*
 * Copies a bundled app asset into a tmp folder under the cache directory on first use and returns
 * that file, so callers get a real file path; later calls reuse the copy.
 */
package com.pritezo.tool.aweis

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import kotlin.io.copyTo

class AssetsUtils(private val context: Context) {

    private val cacheDir = File(context.cacheDir, "tmp")

    private fun getTmpFile(fileName: String): File {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        return File(cacheDir, fileName).apply {
            parentFile?.let { parent ->
                if (!parent.exists()) {
                    parent.mkdirs()
                }
            }
        }
    }

    fun useAssets(fileName: String): File {
        val tmpFile = getTmpFile(fileName)
        // A zero-length file is treated as not yet copied, so the copy is redone.
        if (!tmpFile.exists() || tmpFile.length() <= 0) {
            if (!tmpFile.exists()) {
                tmpFile.createNewFile()
            }
            // The data lands in a .part file and is renamed onto the target only after the copy
            // completes.
            val partFile = File(tmpFile.path + ".part")
            context.assets.open(fileName).use { inputStream ->
                FileOutputStream(partFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            partFile.renameTo(tmpFile)
        }
        return tmpFile
    }
}
