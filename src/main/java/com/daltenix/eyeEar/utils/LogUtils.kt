/*
 * Sends app log messages to Android logging. log writes each message to FileLogger and to logcat
 * when AppConfig's isLogEnabled is set. logInfo writes only to logcat at info level, gated by
 * isInfoEnabled. Both skip null or empty content.
 */
package com.daltenix.eyeEar.utils

import android.util.Log
import com.daltenix.eyeEar.config.AppConfig
import com.blankj.utilcode.util.GsonUtils

object LogUtils {


    fun log(content: String?, tag:String = "ACore_Log", err:Boolean? = false) {
        if (content.isNullOrEmpty() || !AppConfig.get().isLogEnabled) return

        try {
            // The file entry's tag gets a fixed prefix plus the current isDebug flag, while logcat
            // gets the bare tag.
            FileLogger.log(
                "${tag}【ab_1.0.4.49_okhttp5x isDebug:${AppConfig.get().isDebug}",
                content,
                FileLogger.LogLevel.INFO
            )
            // A null err counts as false, so the message goes out at debug level.
            if (err==true) Log.e(tag, content) else Log.d(tag, content)
        } catch (e: Exception) {
            // Any exception is written to the file as Gson-serialized JSON at ERROR level, and
            // nothing catches a failure in this call.
            FileLogger.log(
                tag,
                GsonUtils.toJson(e),
                FileLogger.LogLevel.ERROR
            )
        }
    }

    fun logInfo(content: String?, tag: String = "ACore_Log") {
        if (content.isNullOrEmpty()) {
            return
        }
        if (AppConfig.get().isInfoEnabled) {
            try {
                Log.i(tag, content)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


}
