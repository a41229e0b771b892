/*
 * Finds the app's external cache and log directories, creating them when they are missing. It also
 * offers stateless helpers that append PCM chunks to a file and pass it to PcmUtils for WAV
 * conversion, delete or rename a file, and list the base names of a directory's files. Most
 * failures come back as null, false, an empty string or an empty list rather than as exceptions.
 */
package com.pritezo.aibuds.files

import android.content.Context
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object AppFiles {

    /**
     * Apk 外置缓存目录
     */
    fun dirCache(context: Context): File? {
        // Only the first external cache volume is used; if the array is empty or its first entry
        // is null, the result is null.
        val cacheFile = ContextCompat.getExternalCacheDirs(context).firstOrNull() ?: return null
        if (!cacheFile.exists()) {
            // A directory that cannot be created gives null rather than a path that does not
            // exist.
            return if (!cacheFile.mkdirs()) null else cacheFile
        }
        return cacheFile
    }

    /**
     * Apk 外置相关文件目录
     */
    fun dirLog(context: Context): File? {
        // Logs go in a "log" subfolder of the first external files directory, with the same null
        // rules as the cache directory.
        val dirFile = ContextCompat.getExternalFilesDirs(context,null).firstOrNull() ?: return null
        val logDirFile = File(dirFile,"log")
        if (!logDirFile.exists()) {
            return if (!logDirFile.mkdirs()) null else logDirFile
        }
        return logDirFile
    }

    // 将PCM数据转换为WAV音频文件
    @Throws(FileNotFoundException::class)
    fun savePcmToWavFile(
        data: List<ByteArray>,
        pcmFilePath: String,
        wavFilePath: String,
        fileName: String
    ): String {
        val pcmFile = File(pcmFilePath)
        if (!pcmFile.exists()) {
            // Both path arguments are treated as directories, and the result of mkdirs is ignored
            // here.
            pcmFile.mkdirs() // 创建目录
        }

        val wavFile = File(wavFilePath)
        if (!wavFile.exists()) {
            wavFile.mkdirs() // 创建目录
        }

        val pcmFile1 = File(pcmFilePath, "$fileName.pcm") // 输出文件
        var wavPath = ""
        // The stream opens in append mode, so an existing "$fileName.pcm" keeps its old bytes and
        // the chunks are added after them in list order.
        FileOutputStream(pcmFile1, true).use { fos ->
            try {
                for (pcmData in data) {
                    fos.write(pcmData)
                }
                wavPath = PcmUtils.writeWav(wavFilePath,fileName, pcmFile1.absolutePath)
            } catch (e: IOException) {
                // An IOException from writing or converting is only printed, so the caller gets an
                // empty string instead of a path.
                e.printStackTrace()
            }
        }
        return wavPath
    }

    // 删除文件
    fun deleteFile(filePath: String, fileName: String? = null): Boolean {
        val file = if (fileName != null) File(filePath, fileName) else File(filePath)
        return if (file.exists()) {
            file.delete() // 返回删除结果
        } else {
            false // 文件不存在
        }
    }

    // 重命名文件
    fun renameFileName(filePath: String, fileName: String,newFileName: String): Boolean {
        // 原始文件对象
        val file = File(filePath, fileName)
        // 新文件对象
        val newFile = File(filePath, newFileName)
        // 检查原始文件是否存在
        return if (file.exists()) {
            // 执行重命名操作
            file.renameTo(newFile) // 返回重命名结果
        } else {
            false // 原始文件不存在
        }
    }

    // 获取目录下所有文件的名称
    fun getAllFileNamesInDirectory(path: String): List<String> {
        val directory = File(path)
        // 检查路径是否为目录
        return if (directory.exists() && directory.isDirectory) {
            val files = directory.listFiles() ?: return emptyList() // 无法列出文件，返回空列表
            // 遍历所有文件并返回文件名称
            val fileNames = mutableListOf<String>()
            for (file in files) {
                if (file.isFile) {
                    // Subdirectories are skipped, and only the last extension is removed, so
                    // "a.b.wav" becomes "a.b". Files that differ only by extension give duplicate
                    // names.
                    fileNames.add(file.nameWithoutExtension) // 输出文件名称（不包括扩展名）
                }
            }
            fileNames
        } else {
            emptyList() // 返回空列表
        }
    }
}
