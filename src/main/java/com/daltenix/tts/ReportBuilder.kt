/*
 * Builds analytics reports and sends them through ReportClient. reportEvent packs the session,
 * function and device fields of a KeyResult into a ReportData, sends it under a freshly generated
 * id and returns that id to the caller. reportValues passes its key and its timing and outcome
 * numbers to ReportClient unchanged.
 */
package com.daltenix.tts

import com.daltenix.ctc.base.FunctionType
import com.daltenix.ctc.base.KeyResult
import com.daltenix.ctc.base.ReportData
import java.util.UUID

object ReportBuilder {
    fun reportEvent(
        sessionId: String,
        func: String,
        configResult: KeyResult,
        extra: String?,
        detail: String?,
        serviceType: String
    ): String {

        // A random UUID with its dashes removed gives a 32-character hex id.
        val finalReportId = UUID.randomUUID().toString().replace("-", "")

        val functionType = configResult.functionType

        val user = functionType == FunctionType.AI.ordinal

        // A null extra, detail or extHmData is sent as an empty string, and the six numeric
        // counters are sent as zero.
        ReportClient.report(
            finalReportId,
            ReportData(
                configResult.deviceId,
                configResult.mac,
                configResult.deviceId,
                sessionId,
                "watch",
                configResult.channel,
                func,
                serviceType,
                extra ?: "",
                detail ?: "",
                0,
                0,
                0,
                0,
                0L,
                0L,
                "overseas_2.0.015_my_27_26_sdk",
                AppInfo.getAppPackageName(),
                configResult.extHmData ?: ""

            ))
        return finalReportId
    }

    fun reportValues(
        key: String,
        networkFlag: Int?,
        requestTime: Int?,
        resultFlag: Int?,
        errorCode: Int?
    ) {
        ReportClient.reportValues(key, networkFlag, requestTime, resultFlag, errorCode)
    }
}
