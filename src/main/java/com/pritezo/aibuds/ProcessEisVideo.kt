/*
 * Processes a video on the IO dispatcher and answers the Flutter call with the output path, or
 * with PROCESS_FAIL on any throwable.
 */
package com.pritezo.aibuds

import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun processEisVideo(
    result: MethodChannel.Result,
    channel: ABMateChannel,
    inputPath: String,
) {
    try {
        // Gyro data is used only when supportEisType equals 1; a missing manager, repository or
        // value gives false.
        val useGyro = MyApplication.abMateManager?.repository?.supportEisType?.value == 1
        val out = withContext(Dispatchers.IO) {
            EisVideoProcessor(channel.context, useGyro).process(File(inputPath))
        }
        Log.d("eisVideo", "result.success absolutePath=${out.absolutePath}")
        result.success(out.absolutePath)
    } catch (e: Throwable) {
        result.error("PROCESS_FAIL", e.message, null)
    }
}
