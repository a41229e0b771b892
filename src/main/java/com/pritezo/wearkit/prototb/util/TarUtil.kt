/*
 * Packs a directory tree into a tar file, optionally gzip-compressed, and reads tar, tar.gz and
 * tar.bz2 archives to check for an entry, list entries, extract them or return one entry's bytes
 * in full or as a range. Every reader opens the archive through openTarStream, which picks a
 * decompressor from the file suffix. Each reader then walks the entries in order with
 * nextTarEntry, because tar has no index, so each lookup scans from the start. Lookups compare
 * names exactly against the relative, forward-slash paths that compressToTar writes.
 */
package com.pritezo.wearkit.prototb.util

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import kotlin.jvm.JvmStatic
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream

/**
 * Stateless object; the JvmStatic functions are callable from Java as static methods.
 */
object TarUtil {

    /**
     * 将文件夹打包为tar或tar.gz文件
     * @param sourceDir 需要打包的文件夹
     * @param outputFile 输出的压缩文件
     * @param compress 是否需要压缩为gz
     * @throws IOException IO异常
     * @throws IllegalArgumentException 当源目录不存在或不是目录时
     */
    @JvmStatic
    @Throws(IOException::class, IllegalArgumentException::class)
    fun compressToTar(sourceDir: File, outputFile: File, compress: Boolean = false) {
        // 参数校验
        require(sourceDir.exists() && sourceDir.isDirectory) {
            "源目录不存在或不是目录: ${sourceDir.absolutePath}"
        }

        // 创建输出目录（如果不存在）
        outputFile.parentFile?.mkdirs()

        // 创建输出流
        val fileOutputStream = FileOutputStream(outputFile)
        // Gzip wraps the file stream, so the tar bytes are compressed as they are written; closing
        // the tar stream through use closes this chain down to the file.
        val outputStream: OutputStream = if (compress) {
            GzipCompressorOutputStream(fileOutputStream)
        } else {
            fileOutputStream
        }

        // 使用TarArchiveOutputStream打包
        TarArchiveOutputStream(outputStream).use { tarOutput ->
            // 支持长路径
            tarOutput.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU)
            // Passing sourceDir as both root and current directory makes entry names relative to
            // it, so the root folder gets no entry of its own, and src/a/b.txt is stored as
            // "a/b.txt".
            addFilesToTar(sourceDir, sourceDir, tarOutput)
        }
    }

    /**
     * 递归将文件添加到tar输出流
     * @param rootDir 根目录，用于计算相对路径
     * @param currentDir 当前遍历的目录
     * @param tarOutput tar输出流
     */
    private fun addFilesToTar(rootDir: File, currentDir: File, tarOutput: TarArchiveOutputStream) {
        // listFiles returns null for an unreadable directory, and that subtree is then skipped;
        // directory entries are written before their contents.
        currentDir.listFiles()?.forEach { file ->
            // 计算相对路径
            val relativePath = file.relativeTo(rootDir).path
            // 标准化路径分隔符（Windows用反斜杠，转为正斜杠）
            val entryName = relativePath.replace('\\', '/')

            if (file.isDirectory) {
                // 目录条目
                val entry = TarArchiveEntry(file, entryName)
                // A directory entry carries no data, so it is closed at once; each putArchiveEntry
                // must be closed before the next one begins.
                tarOutput.putArchiveEntry(entry)
                tarOutput.closeArchiveEntry()

                // 递归处理子目录
                addFilesToTar(rootDir, file, tarOutput)
            } else {
                // 文件条目
                val entry = TarArchiveEntry(file, entryName)
                // The entry size is taken from the file's length when the entry is built, and the
                // bytes copied must match that size before closeArchiveEntry.
                tarOutput.putArchiveEntry(entry)
                // 写入文件内容
                file.inputStream().use { input ->
                    input.copyTo(tarOutput)
                }
                tarOutput.closeArchiveEntry()
            }
        }
    }

    /**
     * 检查tar/tar.gz文件夹内是否包含特定文件
     * @param tarFile 要检查的tar或tar.gz文件
     * @param fileName 要查找的文件名（可以包含相对路径）
     * @return 如果包含指定文件返回true，否则返回false
     * @throws IOException 当读取文件时发生IO异常
     */
    @JvmStatic
    @Throws(IOException::class, IllegalArgumentException::class)
    fun containsFile(tarFile: File, fileName: String): Boolean {


        // A missing archive yields false here, whereas extractTar and readFileFromTar throw
        // FileNotFoundException.
        if (!tarFile.exists()) {
            return false
        }

        TarArchiveInputStream(openTarStream(tarFile)).use { tarInput ->
            var entry = tarInput.nextTarEntry
            while (entry != null) {
                // The name must match exactly, so "./a.txt" does not match "a.txt"; directory
                // entries are skipped even when their names match.
                if (!entry.isDirectory && entry.name == fileName) {
                    return true
                }
                entry = tarInput.nextTarEntry
            }
        }

        return false
    }

    /**
     * 打开Tar文件
     */
    private fun openTarStream(tarFile: File): InputStream {
        // The file is opened before the try so it can be closed if a decompressor constructor
        // throws, for example when GzipCompressorInputStream reads a header that is not gzip. The
        // choice of decompressor depends on the name suffix only.
        val fileSteam = FileInputStream(tarFile)
        val input: InputStream = try {
            if (tarFile.name.endsWith(".tar.gz") ||
                tarFile.name.endsWith(".tgz")
            ) {
                GzipCompressorInputStream(fileSteam)
            } else if (tarFile.name.endsWith(".tar.bz2") ||
                tarFile.name.endsWith(".tbz2")
            ) {
                BZip2CompressorInputStream(fileSteam)
            } else {
                fileSteam
            }
        } catch (e: Exception) {
            fileSteam.close()
            // The original exception is rethrown after closing; on success the caller owns the
            // returned stream, and the wrapping TarArchiveInputStream.use closes it.
            throw e
        }
        return input
    }


    /**
     * 将tar/tar.gz文件夹解压至指定目录
     * @param tarFile 要解压的tar或tar.gz文件
     * @param extractTo 目标解压目录
     * @param deleteExisting 如果目标目录存在，是否删除
     * @throws IOException IO异常
     */
    @JvmStatic
    @Throws(IOException::class, IllegalArgumentException::class)
    fun extractTar(tarFile: File, extractTo: File, deleteExisting: Boolean = true) {

        if (!tarFile.exists()) {
            throw FileNotFoundException("Tar文件不存在: ${tarFile.absolutePath}")
        }

        // 处理目标目录
        if (deleteExisting && extractTo.exists()) {
            // This removes the whole target directory, including files that did not come from the
            // archive, before extraction starts.
            extractTo.deleteRecursively()
        }
        if (!extractTo.exists()) {
            extractTo.mkdirs()
        }
        // Canonicalising once resolves ".." and symlinks in the base, giving a fixed reference for
        // the per-entry check.
        val baseDir = extractTo.canonicalFile

        TarArchiveInputStream(openTarStream(tarFile)).use { tarInput ->
            var entry = tarInput.nextTarEntry
            while (entry != null) {
                val targetFile = File(extractTo, entry.name)
                val canonicalTarget = targetFile.canonicalFile
                // An entry such as "../x" resolves outside baseDir and aborts extraction with an
                // IOException; entries extracted before it stay on disk. The separator is appended
                // so that a sibling like "out2" does not pass as a prefix of "out".
                if (canonicalTarget != baseDir &&
                    !canonicalTarget.path.startsWith(baseDir.path + File.separator)
                ) {
                    throw IOException("Tar条目路径超出目标目录: ${entry.name}")
                }

                // 处理目录
                if (entry.isDirectory) {
                    // Parents are also created for file entries, since an archive may omit
                    // directory entries.
                    targetFile.mkdirs()
                } else {
                    // 确保父目录存在
                    targetFile.parentFile?.mkdirs()

                    // 解压文件
                    FileOutputStream(targetFile).use { output ->
                        tarInput.copyTo(output)
                    }

                    // 设置可读可写权限
                    try {
                        // The boolean results are ignored, so a failed permission change does not
                        // stop extraction.
                        targetFile.setReadable(true)
                        targetFile.setWritable(true)
                    } catch (e: SecurityException) {
                        // 忽略权限设置异常，非关键操作
                    }
                }
                // copyTo on tarInput stops at the end of the current entry, so this call moves on
                // to the next header.
                entry = tarInput.nextTarEntry
            }
        }
    }

    /**
     * 判断文件是否是tar文件
     * @param file 要检查的文件
     * @return 如果是tar文件返回true，否则返回false
     */
    @JvmStatic
    fun isTarFile(file: File): Boolean {
        // Lowercasing lets ".TAR.GZ" count; only the name is checked, never the content.
        val fileName = file.name.lowercase()
        return fileName.endsWith(".tar") ||
                fileName.endsWith(".tar.gz") ||
                fileName.endsWith(".tgz") ||
                fileName.endsWith(".tar.bz2") ||
                fileName.endsWith(".tbz2")
    }

    /**
     * 列出tar/tar.gz文件中的所有条目
     * @param tarFile 要列出内容的tar或tar.gz文件
     * @return 文件条目列表
     * @throws IOException IO异常
     */
    @JvmStatic
    @Throws(IOException::class, IllegalArgumentException::class)
    fun listTarContents(tarFile: File): List<String> {
        // Names come back in archive order with directories included; a missing archive fails with
        // FileNotFoundException from FileInputStream.
        val entries = mutableListOf<String>()

        TarArchiveInputStream(openTarStream(tarFile)).use { tarInput ->
            var entry = tarInput.nextTarEntry
            while (entry != null) {
                entries.add(entry.name)
                entry = tarInput.nextTarEntry
            }
        }

        return entries
    }

    /**
     * 从tar/tar.gz文件夹读取特定文件的内容
     * @param tarFile 要读取的tar或tar.gz文件
     * @param fileName 要读取的文件名
     * @return 文件内容，如果文件不存在返回null
     * @throws IOException IO异常
     */
    @JvmStatic
    @Throws(IOException::class, IllegalArgumentException::class)
    fun readFileFromTar(tarFile: File, fileName: String): ByteArray? {

        if (!tarFile.exists()) {
            throw FileNotFoundException("Tar文件不存在: ${tarFile.absolutePath}")
        }

        TarArchiveInputStream(openTarStream(tarFile)).use { tarInput ->
            var entry = tarInput.nextTarEntry
            while (entry != null) {
                if (!entry.isDirectory && entry.name == fileName) {
                    // The first matching entry wins, and its whole content is buffered in memory.
                    val outputStream = ByteArrayOutputStream()
                    tarInput.copyTo(outputStream)
                    return outputStream.toByteArray()
                }
                entry = tarInput.nextTarEntry
            }
        }

        return null
    }

    /**
     * 从tar/tar.gz文件夹读取特定文件内容
     * @param tarFile tar/tar.gz文件
     * @param fileName 要读取的文件名
     * @param charset 字符编码，默认为UTF-8
     * @return 文件内容字符串，如果文件不存在返回null
     * @throws IOException IO异常
     */
    @JvmStatic
    @Throws(IOException::class, IllegalArgumentException::class)
    fun readFileFromTarAsString(tarFile: File, fileName: String, charset: String = "UTF-8"): String? {
        // A null result passes through unchanged; an unknown charset name makes Charset.forName
        // throw.
        return readFileFromTar(tarFile, fileName)?.toString(Charset.forName(charset))
    }

    /**
     * 读取文件的指定范围内容
     * @param tarFile tar/tar.gz文件
     * @param fileName 要读取的文件名
     * @param offset 读取起始位置
     * @param len 读取长度
     * @return 指定范围的字节数组，如果文件不存在返回null
     * @throws IOException IO异常
     * @throws IllegalArgumentException 当参数异常时
     */
    @JvmStatic
    @Throws(IOException::class, IllegalArgumentException::class)
    fun readFileFromTarRange(tarFile: File, fileName: String, offset: Long, len: Int): ByteArray? {

        if (!tarFile.exists()) {
            throw FileNotFoundException("Tar文件不存在: ${tarFile.absolutePath}")
        }
        require(offset >= 0 && len >= 0) { "offset和len不能为负数" }

        // A zero length returns an empty array before the archive is opened, even when fileName is
        // absent.
        if (len == 0) {
            return ByteArray(0)
        }

        TarArchiveInputStream(openTarStream(tarFile)).use { tarInput ->
            var entry = tarInput.nextTarEntry
            while (entry != null) {
                if (!entry.isDirectory && entry.name == fileName) {
                    val fileSize = entry.size
                    // Writing the check as fileSize - offset avoids overflow from offset + len.
                    // For fileSize 100 and offset 90, len 10 passes and len 11 fails.
                    require(offset <= fileSize && len <= (fileSize - offset)) {
                        "读取范围越界: offset=$offset, len=$len, fileSize=$fileSize"
                    }

                    // 跳过offset之前的内容
                    tarInput.skipFully(offset)
                    // 读取指定长度
                    val buffer = ByteArray(len)
                    // Reads exactly len bytes from inside the current entry, starting offset bytes
                    // into it.
                    tarInput.readFully(buffer)
                    return buffer
                }
                entry = tarInput.nextTarEntry
            }
        }

        // Null means no non-directory entry had that name.
        return null
    }

    /**
     * 从InputStream精确读取指定长度的数据
     */
    @Throws(IOException::class)
    private fun InputStream.readFully(buffer: ByteArray) {
        var totalRead = 0
        while (totalRead < buffer.size) {
            // read may return fewer bytes than requested, so the loop continues from totalRead; a
            // result of 0 or -1 ends with EOFException.
            val bytesRead = read(buffer, totalRead, buffer.size - totalRead)
            if (bytesRead <= 0) {
                throw EOFException("Unexpected end of stream")
            }
            totalRead += bytesRead
        }
    }

    /**
     * 跳过InputStream中指定长度的数据
     */
    @Throws(IOException::class)
    private fun InputStream.skipFully(n: Long) {
        var remaining = n
        while (remaining > 0) {
            val skipped = skip(remaining)
            // skip may return 0 without being at the end, so a single read tells a real end of
            // stream apart from a stalled skip.
            if (skipped <= 0) {
                // skip可能返回0，尝试读取一个字节
                if (read() == -1) {
                    throw EOFException("Unexpected end of stream")
                }
                remaining--
            } else {
                remaining -= skipped
            }
        }
    }
}
