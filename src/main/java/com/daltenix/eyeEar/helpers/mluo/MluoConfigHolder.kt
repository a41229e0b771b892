/*
 * Keeps one shared Mluo configuration, reached through get(), parsed from the "mluo" object of a
 * decoded JSON string. Each loadFromJson call replaces the config and leaves null when that object
 * is absent or parsing throws; clear() also nulls it. isRealtimeEnabled reads the config and logs
 * each gate check.
 */
package com.daltenix.eyeEar.helpers.mluo

import com.daltenix.eyeEar.utils.log
import org.json.JSONObject

/**
 * Mluo 运行时配置
 */
class MluoConfigHolder {

    /**
     * Volatile so that writes from loadFromJson or clear are seen by readers on other threads.
     */
    @Volatile
    var config: MluoRuntimeConfig? = null
        private set

    fun loadFromJson(decodedJson: String) {
        config = runCatching {
            val mluo = JSONObject(decodedJson).optJSONObject("mluo")
                ?: return@runCatching null
            // optString yields an empty string for a missing key, so the second key is tried only
            // in that case.
            val token = mluo.optString("jwtToken")
                .ifEmpty { mluo.optString("accessToken") }
            val sn = mluo.optString("deviceSN")
                .ifEmpty { mluo.optString("sn") }
            MluoRuntimeConfig(
                enabled = mluo.optBoolean("enable", false),
                deviceSN = sn,
                bearerToken = token,
                wsUrl = mluo.optString("wsUrl")
            )
        }.getOrNull()
    }

    fun clear() {
        config = null
    }

    fun isRealtimeEnabled(): Boolean {
        val current = config
        if (current == null) {
            "Mluo realtime gate: config missing".log()
            return false
        }

        val hasToken = current.bearerToken.isNotBlank()
        val hasWs = current.resolvedWsUrl.isNotBlank()
        val hasSN = current.deviceSN.isNotBlank()
        // A blank deviceSN is logged but does not stop realtime from being enabled.
        val enabled = current.enabled && hasToken && hasWs
        "Mluo realtime gate: enable=${current.enabled} hasToken=$hasToken hasWs=$hasWs hasSN=$hasSN".log()
        if (enabled) {
            "Mluo realtime enabled: deviceSN=${current.deviceSN} ws=${current.resolvedWsUrl}".log()
        }
        return enabled
    }

    companion object {
        fun get(): MluoConfigHolder {
            return Holder.configHolder
        }
    }

    private object Holder {
        val configHolder = MluoConfigHolder()
    }
}
