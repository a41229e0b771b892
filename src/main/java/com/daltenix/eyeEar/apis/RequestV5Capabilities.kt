/*
 * Fetches Mluo V5 simultaneous interpretation capabilities for EApiCore. It builds an
 * authenticated GET from the held Mluo config, runs it blocking on v5CapabilitiesClient, and
 * parses the JSON with Gson. Each failure path ends in onError, and only a parsed result reaches
 * onSuccess.
 */
package com.daltenix.eyeEar.apis

import com.daltenix.eyeEar.data.SimultaneousInterpretationV5Capabilities
import com.daltenix.eyeEar.data.SimultaneousInterpretationV5CapabilitiesEnvelope
import com.daltenix.eyeEar.data.toV5Capabilities
import com.daltenix.eyeEar.helpers.mluo.MluoConfigHolder
import com.google.gson.Gson
import okhttp3.Request

fun EApiCore.requestV5Capabilities(
    onError: (String) -> Unit,
    onSuccess: (SimultaneousInterpretationV5Capabilities) -> Unit,
) {
    val config = MluoConfigHolder.get().config
    // A blank bearer token is treated the same as having no config.
    if (config == null || config.bearerToken.isBlank()) {
        onError("Mluo V5 realtime config unavailable")
        return
    }

    // Any exception from v5CapabilitiesUrl is caught and reported the same way as a null URL.
    val capabilitiesUrl = runCatching {
        v5CapabilitiesUrl(config.resolvedWsUrl)
    }.getOrNull() ?: run {
        onError("Mluo V5 capability URL unavailable")
        return
    }

    val request = Request.Builder()
        .url(capabilitiesUrl)
        .header("Authorization", "Bearer ${config.bearerToken}")
        .apply {
            if (config.deviceSN.isNotBlank()) header("x-device-sn", config.deviceSN)
        }
        .get()
        .build()

    runCatching {
        v5CapabilitiesClient.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}" }
            val envelope = Gson().fromJson(
                response.body?.string().orEmpty(),
                SimultaneousInterpretationV5CapabilitiesEnvelope::class.java,
            )
            // Non-2xx responses fail through check with their status code. A null conversion
            // raises an error carrying the envelope's msg, or a default text when msg is blank.
            envelope.toV5Capabilities() ?: error(envelope.msg.ifBlank { "invalid V5 capability response" })
        }
    }.onSuccess { capabilities ->
        onSuccess(capabilities)
    }.onFailure { error ->
        onError("Mluo V5 capability request failed: ${error.message ?: ""}")
    }
}
