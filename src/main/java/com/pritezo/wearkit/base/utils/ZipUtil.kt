/*
 * Packs files and folder trees into a zip archive and unpacks one into a folder with java.util.zip
 * streams. zipFiles walks each given file depth-first through add, which writes a folder as an
 * entry ending in "/" followed by its children named under it, and a file as one entry with its
 * bytes. unzipFile recreates entries in order under the target folder and rejects any whose
 * canonical path leaves it.
 */
package com.pritezo.wearkit.base.utils

import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object ZipUtil {

    /** Extracts [zipFile] into [dstDir]; entries that would land outside it fail. */
    @JvmStatic
    @Throws(IOException::class)
    fun unzipFile(zipFile: File, dstDir: File) {
        if (!dstDir.exists() && !dstDir.mkdirs()) throw IOException("Cannot make $dstDir")
        // The trailing separator keeps a sibling such as /data/out2 from passing the prefix check
        // meant for /data/out.
        val root = dstDir.canonicalPath + File.separator
        ZipInputStream(zipFile.inputStream().buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val out = File(dstDir, entry.name)
                if (!out.canonicalPath.startsWith(root)) throw IOException("Bad zip entry ${entry.name}")
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    // copyTo stops at the end of the current entry, so the loop goes on with the
                    // next one.
                    out.outputStream().use { zip.copyTo(it) }
                }
            }
        }
    }

    /** Zips [files] (folders with their content) into [zipFile]. */
    @JvmStatic
    @Throws(IOException::class)
    fun zipFiles(files: List<File>, zipFile: File) {
        ZipOutputStream(zipFile.outputStream().buffered()).use { zip ->
            for (file in files) add(zip, file, file.name)
        }
    }

    private fun add(zip: ZipOutputStream, file: File, name: String) {
        if (file.isDirectory) {
            zip.putNextEntry(ZipEntry("$name/"))
            zip.closeEntry()
            // A null listing leaves the folder as an empty entry.
            file.listFiles()?.forEach { add(zip, it, "$name/${it.name}") }
        } else {
            zip.putNextEntry(ZipEntry(name))
            file.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
    }
}
