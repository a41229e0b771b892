// Stand-in for the glasses/watch vendor SDK's file helpers (com.dornerex.sdk.utils), not served.
package com.dornerex.sdk.utils

import java.io.File

object FileUtils {
    /** Deletes [file] if it is there and makes it anew, empty, with its folders. */
    @JvmStatic
    fun createFileByDeleteOldFile(file: File): Boolean {
        if (file.exists() && !file.delete()) return false
        file.parentFile?.mkdirs()
        return file.createNewFile()
    }

    /** The part of the name after its last dot, or "" without one. */
    @JvmStatic
    fun getFileExtension(file: File): String = file.name.substringAfterLast('.', "")

    @JvmStatic
    fun appendFile(path: String, data: ByteArray): Boolean {
        val file = File(path)
        file.parentFile?.mkdirs()
        file.appendBytes(data)
        return true
    }
}
