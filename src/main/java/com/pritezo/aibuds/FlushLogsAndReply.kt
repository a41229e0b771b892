/*
 * Flushes the app log, then replies true to the Flutter method call, posting the reply to the UI
 * thread.
 */
package com.pritezo.aibuds

import com.dornerex.sdk.utils.ThreadUtils
import com.pritezo.aibuds.files.AppLogger
import io.flutter.plugin.common.MethodChannel

suspend fun flushLogsAndReply(result: MethodChannel.Result) {
    AppLogger.flush()
    ThreadUtils.runOnUiThread { result.success(true) }
}
