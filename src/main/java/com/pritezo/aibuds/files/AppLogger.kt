/*
 * Each Timber line is appended to a shared StringBuilder under that builder's lock, and writeOut
 * takes the whole text out under the same lock before appending it to the file named by the
 * current day. Logging therefore never waits on file IO. init has to run first, because a write
 * before it empties the buffer and drops those lines.
 */
package com.pritezo.aibuds.files

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The app's log: Timber's lines go to logcat and, buffered, to a daily file in [AppFiles.dirLog].
 * The buffer is written out when it grows past [FLUSH_SIZE] and on [flush].
 */
object AppLogger {
    private const val FLUSH_SIZE = 16 * 1024

    private val buffer = StringBuilder()
    private var logDir: File? = null
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val dayFormat = SimpleDateFormat("yyyyMMdd", Locale.US)

    fun init(context: Context) {
        logDir = AppFiles.dirLog(context)
        // Plants only when no tree is planted yet, so a repeated init does not duplicate lines.
        if (Timber.forest().isEmpty()) {
            Timber.plant(Timber.DebugTree(), FileTree)
        }
    }

    /** Writes the buffered lines to the day's file. */
    suspend fun flush() = withContext(Dispatchers.IO) { writeOut() }

    @Synchronized
    private fun writeOut() {
        val text = synchronized(buffer) {
            if (buffer.isEmpty()) return
            buffer.toString().also { buffer.setLength(0) }
        }
        val dir = logDir ?: return
        // SimpleDateFormat is not thread-safe and FileTree formats under the buffer's lock, so
        // this formatting takes that lock too.
        val day = synchronized(buffer) { dayFormat.format(Date()) }
        runCatching {
            File(dir, "app_$day.log").appendText(text)
        }.onFailure { Log.w("AppLogger", "log write failed", it) }
    }

    private object FileTree : Timber.Tree() {
        /**
         * Indexed by Android log priority 2 to 7; any other value prints ?.
         */
        private val levels = "??VDIWEA"

        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            val full = synchronized(buffer) {
                buffer.append(timeFormat.format(Date())).append(' ').append(levels.getOrElse(priority) { '?' })
                    .append('/').append(tag ?: "-").append(": ").append(message).append('\n')
                if (t != null && !message.contains(t.javaClass.name)) buffer.append(Log.getStackTraceString(t)).append('\n')
                buffer.length >= FLUSH_SIZE
            }
            // Writes on a new thread so the logging caller does not block; writeOut's own lock
            // makes overlapping writes take turns.
            if (full) Thread { writeOut() }.start()
        }
    }
}
