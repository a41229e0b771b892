/*
 * Packs the contents of a directory into a tar file. createTarArchive checks the source, creates
 * the output's parent folders and opens the stream with GNU long-name mode, so long entry paths
 * are kept. It then hands off to addFilesToArchive, which walks the tree depth-first.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.map

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream

object TarArchiver {

    @JvmStatic
    @Throws(IOException::class)
    fun createTarArchive(sourceDir: File, outputFile: File) {
        require(sourceDir.exists() && sourceDir.isDirectory) {
            "Source dir is not a directory: ${sourceDir.absolutePath}"
        }
        // The output's parent folders must exist before FileOutputStream opens the file.
        outputFile.parentFile?.mkdirs()
        TarArchiveOutputStream(FileOutputStream(outputFile)).use { tar ->
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU)
            addFilesToArchive(sourceDir, sourceDir, tar)
        }
    }

    @Throws(IOException::class)
    fun addFilesToArchive(rootDir: File, dir: File, tar: TarArchiveOutputStream) {
        // A null listing adds nothing, and entries follow listFiles order, which is unsorted.
        dir.listFiles()?.forEach { file ->
            val entryName = file.relativeTo(rootDir).path.replace('\\', '/')
            if (file.isDirectory) {
                // A directory entry carries no data and is closed before its children are added.
                tar.putArchiveEntry(TarArchiveEntry(file, entryName))
                tar.closeArchiveEntry()
                addFilesToArchive(rootDir, file, tar)
            } else {
                tar.putArchiveEntry(TarArchiveEntry(file, entryName))
                // Copying the file contents between putArchiveEntry and closeArchiveEntry writes
                // them as this entry's data.
                file.inputStream().use { input ->
                    input.copyTo(tar)
                }
                tar.closeArchiveEntry()
            }
        }
    }
}
