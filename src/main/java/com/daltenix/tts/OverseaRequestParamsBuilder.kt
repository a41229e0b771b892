/*
 * Adds the ak and sn identifiers from the key result as query parameters, plus a language code.
 */
package com.daltenix.tts

import android.content.res.Resources
import com.daltenix.ctc.base.KeyResult

// 海外服务需要传递ak,sn这两个标识
internal class OverseaRequestParamsBuilder(
    private val keyResult: KeyResult,
    private val reporter: AnalysisReporter
) : (RequestBuilder2) -> Unit {

    override fun invoke(requestBuilder: RequestBuilder2) = buildHeaderParams(requestBuilder)

    internal fun buildHeaderParams(requestBuilder: RequestBuilder2) {
        requestBuilder.addQueryParam("ak", keyResult.overSeaAk)
        requestBuilder.addQueryParam("sn", keyResult.deviceId)
        // The language comes from the system-wide configuration, passed through the reporter's
        // locale resolution, not from the app's own resources.
        val language =
            reporter.resolveLocale(Resources.getSystem().configuration).language
        requestBuilder.addQueryParam("language", language)
    }
}
