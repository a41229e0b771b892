/*
 * Repairs a WAV header only for files in the set given to the constructor. Paths are compared in
 * canonical form, so different spellings of the same file match.
 */
package com.pritezo.aibuds.files

import java.io.File
import java.io.IOException

class InterruptedWavRecovery(startupFiles: Iterable<File>) {
    private val startupFilePaths = startupFiles.mapTo(linkedSetOf(), ::normalizedPath)

    fun repair(file: File): Boolean {
        if (normalizedPath(file) !in startupFilePaths) return false
        return PcmUtils.repairInterruptedWavHeader(file)
    }

    private companion object {
        fun normalizedPath(file: File): String {
            return try {
                file.canonicalPath
            } catch (_: IOException) {
                file.absolutePath
            }
        }
    }
}
