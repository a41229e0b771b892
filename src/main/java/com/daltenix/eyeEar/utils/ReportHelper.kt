/*
 * Builds the opening report record for a session and hands it to DelayUtils under a fresh trace
 * id, which startReport returns to the caller. reportMetrics passes later measurements to
 * DelayUtils under a key the caller supplies.
 */
package com.daltenix.eyeEar.utils

import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.data.ReportData
import com.daltenix.eyeEar.types.FunctionType
import com.blankj.utilcode.util.AppUtils
import java.util.UUID

object ReportHelper {

    fun startReport(
        sessionId: String,
        func: String,
        configResult: KeyResult,
        targetLang: String?,
        sourceLang: String?,
        serviceType: String,
    ): String {
        // A random UUID with its hyphens removed gives a 32-character hex trace id.
        val traceId = UUID.randomUUID().toString().replace("-", "")

        // Unrecognized function types get the same "watch" label as FunctionType.Ai.
        val deviceType = when (configResult.functionType) {
            FunctionType.AI_EAR.type -> "ear"
            FunctionType.Ai.type -> "watch"
            FunctionType.AI_EYE.type -> "galss"
            else -> "watch"
        }

        // Counter and timing fields start at zero, and a null language or null ext data becomes an
        // empty string.
        val report = ReportData(
            configResult.deviceId,
            configResult.mac,
            configResult.deviceId,
            sessionId,
            deviceType,
            configResult.channel,
            func,
            serviceType,
            targetLang ?: "",
            sourceLang ?: "",
            0,
            0,
            0,
            0,
            0L,
            0L,
            "ab_1.0.4.49_okhttp5x",
            AppUtils.getAppPackageName(),
            configResult.extHmData ?: ""
        )
        DelayUtils.report(traceId, report)
        return traceId
    }

    fun reportMetrics(
        key: String,
        costMs: Int?,
        textLen: Int?,
        audioSec: Int?,
        errorCode: Int?,
    ) {
        DelayUtils.reportMetrics(key, costMs, textLen, audioSec, errorCode)
    }
}
