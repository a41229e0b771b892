// Stand-in for the glasses/watch vendor SDK's log folders (com.dornerex.sdk.utils.log), not served:
// the folders under the log path that SJUniWatch is given, or under the app's files.
package com.dornerex.sdk.utils.log

import android.content.Context
import java.io.File

class FilePathManager private constructor() {
    private var root: File? = null

    fun init(context: Context, logPath: String?) {
        root = if (logPath.isNullOrEmpty()) File(context.filesDir, "sj_log") else File(logPath)
    }

    /** Where the device's sync test files are written. */
    val deviceSyncDataLogPath: String
        get() = File(checkNotNull(root) { "no SJUniWatch made yet" }, "deviceSyncData")
            .apply { mkdirs() }.path

    companion object {
        private val instance = FilePathManager()

        @JvmStatic
        fun getInstance(): FilePathManager = instance
    }
}
