/*
 * Points a Speech SDK config at a writable log file when speech logging is enabled. attachLogFile
 * tries the external and then the internal app cache, and getLogFile prepares
 * app_logs/microsoft.log in each.
 */
package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.config.AppConfig
import com.blankj.utilcode.util.PathUtils
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.SpeechConfig
import java.io.File

object SpeechLogConfigurator {
    fun attachLogFile(
        speechConfig: SpeechConfig,
    ) {
        if (!AppConfig.settings.get().isSpeechLogEnabled) return

        // Blank paths are dropped and duplicates removed, so the same directory is not tried
        // twice.
        val logDirectories = listOf(
            PathUtils.getExternalAppCachePath(),
            PathUtils.getInternalAppCachePath(),
        )
            .filter { it.isNotBlank() }
            .distinct()

        for (directory in logDirectories) {
            val logFile = getLogFile(true, File(directory)) ?: continue
            runCatching {
                speechConfig.setProperty(PropertyId.Speech_LogFilename, logFile.absolutePath)
                // Returning inside the inline runCatching stops at the first directory whose path
                // the config accepts, and if setProperty throws, the next directory is tried.
                return
            }
        }
    }

    fun getLogFile(
        isLogEnabled: Boolean,
        logDirectory: File?,
    ): File? {
        if (!isLogEnabled || logDirectory == null) return null

        val logFolder = File(logDirectory, "app_logs").apply {
            val isReady = if (exists()) isDirectory else mkdirs()
            if (!isReady) return null
        }
        if (!logFolder.canWrite()) return null

        val logFile = File(logFolder, "microsoft.log").apply {
            val isReady = if (exists()) isFile else runCatching { createNewFile() }.getOrDefault(false)
            if (!isReady) return null
        }
        return logFile.takeIf(File::canWrite)
    }
}
