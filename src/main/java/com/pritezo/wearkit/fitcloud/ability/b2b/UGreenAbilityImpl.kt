/*
 * Adapts the connector's UGreen special-feature calls to the wearkit API: DanMu items and a device
 * config. Adding and clearing DanMu are deferred, so the feature check runs when the Completable
 * is subscribed, and the call fails with WKUnsupportedException if the device lacks the feature.
 * The config calls go straight to the connector without any support check. Private mappers copy
 * fields by position between the wearkit and SDK model types.
 */
package com.pritezo.wearkit.fitcloud.ability.b2b

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.special.ugreen.FcUGreenConfig
import com.pritezo.fitcloud.sdk.v2.model.special.ugreen.FcUGreenDanMu
import com.pritezo.wearkit.apis.ability.b2b.UGreenAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.b2b.UGreenConfig
import com.pritezo.wearkit.apis.model.b2b.UGreenDanMu
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

class UGreenAbilityImpl(rawConnector: FcConnector) : UGreenAbility {

    private val connector = rawConnector

    override val compat: UGreenAbility.Compat = object : UGreenAbility.Compat {
        // Evaluated on every access rather than cached.
        override val isSupportDanMu: Boolean get() = DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.SUPPORT_UGREEN_DANMU)
    }

    override fun addDanMu(items: List<UGreenDanMu>): Completable {
        // defer postpones the support check until subscription, so each subscription checks again
        // instead of reusing a result from when the Completable was built.
        return Completable.defer {
            if (compat.isSupportDanMu) {
                connector.specialFeature().addUGreenDanMu(items.map { it.toFcDanMu() })
            } else {
                Completable.error(WKUnsupportedException())
            }
        }
    }

    override fun clearDanMu(type: Int): Completable {
        return Completable.defer {
            if (compat.isSupportDanMu) {
                connector.specialFeature().clearUGreenDanMu(type)
            } else {
                Completable.error(WKUnsupportedException())
            }
        }
    }

    override fun requestConfig(): Single<UGreenConfig> {
        // Unlike the DanMu calls, this makes no support check.
        return connector.specialFeature().getUGreenConfig().map { it.toWkConfig() }
    }

    override fun setConfig(config: UGreenConfig): Completable {
        return connector.specialFeature().setUGreenConfig(config.toFcConfig())
    }

    private fun UGreenDanMu.toFcDanMu(): FcUGreenDanMu {
        // Arguments are positional, so their order must match the FcUGreenDanMu constructor's
        // parameter order.
        return FcUGreenDanMu(
            type, text, color, fontSizePx, animation, walkSpeedPxPerSec, y
        )
    }

    private fun UGreenConfig.toFcConfig(): FcUGreenConfig {
        return FcUGreenConfig(
            deskModeEnabled, keyFunction, keepScreenOnPages, lyricTheme, lyricColor
        )
    }

    /**
     * Inverse of toFcConfig, using the same field order.
     */
    private fun FcUGreenConfig.toWkConfig(): UGreenConfig {
        return UGreenConfig(
            deskModeEnabled, keyFunction, keepScreenOnPages, lyricTheme, lyricColor
        )
    }
}
