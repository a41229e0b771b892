/*
 * Exposes the device function flags as a single Int value, which is packed into the
 * _FunctionConfig flags bytes on send and unpacked on read. setConfig stores the config in
 * cachedConfig before sending, so getConfig returns the pending value until the send finishes.
 * After that, getConfig falls back to configFeature. Observation never looks at the cache.
 */
package com.pritezo.wearkit.prototb.internal.ability.config

import com.pritezo.wearkit.apis.ability.config.WKFunctionAbility
import com.pritezo.wearkit.apis.model.config.WKFunctionConfig
import com.pritezo.wearkit.base.utils.BytesUtil
import com.pritezo.wearkit.base.utils.reduceSizeTo
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.pb._FunctionConfig
import com.pritezo.wearkit.prototb.util.byteStringWithoutLastZero
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

internal class FunctionConfigAbility(
    private val connector: PbConnector
) : WKFunctionAbility {

    override fun getConfig(): WKFunctionConfig {
        return cachedConfig ?: connector.configFeature.functionConfig.toWKConfig()
    }

    override fun observeConfig(replay: Boolean): Observable<WKFunctionConfig> {
        return connector.configFeature.observeFunctionConfig(replay)
            .map { config -> config.toWKConfig() }
    }

    override fun setConfig(config: WKFunctionConfig): Completable {
        cachedConfig = config
        return connector.configFeature.sendFunctionConfig(config.toFunctionConfig())
            .doFinally { clearCachedConfig(config) }
    }

    private fun WKFunctionConfig.toFunctionConfig(): _FunctionConfig {
        val bytes = BytesUtil.int2Bytes(__getValue(), false)
        return _FunctionConfig.newBuilder()
            .setFlags(byteStringWithoutLastZero(bytes))
            .build()
    }

    private fun _FunctionConfig.toWKConfig(): WKFunctionConfig {
        var value = 0
        if (!flags.isEmpty) {
            var bytes = flags.toByteArray()
            // Flags longer than an Int are cut to four bytes with reduceSizeTo before decoding, so
            // bytes2Int never gets more than four. Empty flags leave value at 0.
            if (bytes.size > 4) {
                bytes = bytes.reduceSizeTo(4)
            }
            value = BytesUtil.bytes2Int(bytes, 0, bytes.size, false)
        }
        return WKFunctionConfig(value = value)
    }

    private var cachedConfig: WKFunctionConfig? = null
    private fun clearCachedConfig(config: WKFunctionConfig) {
        if (cachedConfig == config) cachedConfig = null
    }

}
