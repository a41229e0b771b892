/*
 * Appends timestamped, level-tagged lines to one text file per process run, named by the time this
 * object was first used. Each log call is queued on an IO coroutine and runs under a fair lock
 * that guards the shared writer and file reference. The writer is reopened whenever the target
 * path changes or the file has disappeared. cleanOldLogs separately deletes matching log files
 * older than three days.
 */
package com.daltenix.eyeEar.utils

import android.os.Environment
import com.blankj.utilcode.util.PathUtils
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object FileLogger {
  private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
  private val fileNameFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS", Locale.getDefault())
  /**
   * Fixed once at object initialization, so every line in a process goes to the same file name.
   */
  private val sessionId = fileNameFormat.format(Date())

  private val scope = CoroutineScope(Dispatchers.IO)
  private val lock = ReentrantLock(true)

  private var writer: PrintWriter? = null
  private var logFile: File? = null

  // 日志级别
  enum class LogLevel {
    DEBUG, INFO, WARN, ERROR
  }

  fun getLogDir(): File? {
    val logDir = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
      File(PathUtils.join(PathUtils.getExternalAppCachePath(), "app_logs"))
    } else {
      File(PathUtils.join(PathUtils.getInternalAppFilesPath(), "app_logs"))
    }
    return logDir
  }

  // 清理3天前的日志
  fun cleanOldLogs() {
    val logDir = getLogDir() ?: return
    val files = logDir.listFiles { it -> isLogFile(it) } ?: return
    // 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms before now.
    val sevenDaysAgo = System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L
    for (file in files) {
      try {
        if (file.lastModified() < sevenDaysAgo) {
          file.delete()
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  fun log(tag: String, message: String, level: LogLevel) {
    scope.launch {
        lock.lock()
        try {
          val file = createLogFile()
          // Reopens when nothing is open yet, when the storage state moved the directory, or when
          // the file was deleted; append mode keeps earlier lines.
          if (writer == null || logFile?.absolutePath != file.absolutePath || !file.exists()) {
            writer?.close()
            // Autoflush makes each println reach the file immediately.
            writer = PrintWriter(FileWriter(file, true), true)
            logFile = file
          }
          val time = timeFormat.format(Date())
          writer?.println("[$time] [${level.name}] [$tag] $message")
        } catch (e: IOException) {
          e.printStackTrace()
        } finally {
          lock.unlock()
        }
    }
  }

  private fun createLogFile(): File {

    // getLogDir as shown never returns null.
    val logDir = getLogDir()!!
    if (!logDir.exists()) {
      logDir.mkdirs()
    }

    return File(logDir, "log_EyeEar$sessionId.txt")
  }

  private fun isLogFile(file: File) = file.name.startsWith("log_EyeEar") && file.name.endsWith(".txt")
}
