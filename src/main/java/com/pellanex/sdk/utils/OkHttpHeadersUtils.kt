/*
 * Two extension functions that add headers to a RequestBuilder and return the same builder, so
 * they can be chained: one copies auth fields from an AuthInfoRes, the other copies every entry of
 * StarburstConfig.debugConfig.
 */
package com.pellanex.sdk.utils

import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.client.methods.RequestBuilder
import com.pellanex.sdk.core.auth.AliAgentImpl
import com.pellanex.sdk.resp.AuthInfoRes

object OkHttpHeadersUtils {
    private const val TAG = "OkHttpHeadersUtils"

    fun RequestBuilder.addCommonHeaders(authInfo: AuthInfoRes): RequestBuilder {
        // Seven headers are added; the timestamp comes from AliAgentImpl.sGetSignTimestamp rather
        // than authInfo, and signMethod is always the constant hmacsha256.
        return this.addHeader("appId", authInfo.appId)
                .addHeader("token", authInfo.token)
                .addHeader("productKey", authInfo.productKey)
                .addHeader("deviceName", authInfo.deviceName)
                .addHeader("timestamp", AliAgentImpl.sGetSignTimestamp)
                .addHeader("sign", authInfo.businessSign)
                .addHeader("signMethod", "hmacsha256")
    }

    /**
     * Adds every entry of the debug config, if one is set, as a request header.
     */
    fun RequestBuilder.addPpeHeadersIfNeeded(): RequestBuilder {
        // When debugConfig is null, nothing is added and the builder is returned unchanged.
        if (StarburstConfig.debugConfig != null) {
            val keySets = StarburstConfig.debugConfig?.keys
            keySets?.forEach {
                val value = StarburstConfig.debugConfig?.get(it)
                this.addHeader(it, value)
                SobLog.d(TAG, "addHeader ==> $it==>$value")
            }
        }
        return this
    }
}
