/*
 * Converts the device connector's do-not-disturb settings to and from WKTimeRangeConfig. Reads and
 * observed values pass through toWKConfig, while writes go through setConfig, which picks between
 * all-day and period mode. Both directions use isFullDayRange, whose test depends on
 * compat.isSupportTimeAcrossDays. That check always returns false here, so a written end must be
 * greater than its start.
 */
package com.pritezo.wearkit.fitcloud.ability.config

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.config.FcDNDConfig
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.wearkit.apis.ability.config.WKDndAbility
import com.pritezo.wearkit.apis.model.config.WKTimeRangeConfig
import com.pritezo.wearkit.fitcloud.ability.b2b.DeviceFeatureSupport
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

internal class DndAbilityImpl(rawConnector: FcConnector) : WKDndAbility {

    val connector = rawConnector
    override val compat: WKDndAbility.Compat = object : WKDndAbility.Compat {
        override fun isSupport(): Boolean {
            return DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.DND)
        }

        override fun isSupportTimeAcrossDays(): Boolean {
            return when {
                else -> false
            }
        }
    }

    override val config: WKTimeRangeConfig
        get() = connector.configFeature().getDNDConfig().toWKConfig()

    override fun setConfig(config: WKTimeRangeConfig): Completable {
        // Rejects the input before any device call. For example, start 1320 and end 420 fail, and
        // equal start and end also fail.
        if (!compat.isSupportTimeAcrossDays() && config.end <= config.start) {
            return Completable.error(IllegalArgumentException("Compat.isSupportTimeAcrossDays false, end time must greater start time"))
        }
        val builder = FcDNDConfig.Builder()
        // A full range such as 0 to 1439 puts isEnabled on the all-day flag and clears the period
        // flag. Any other range puts isEnabled on the period flag. Start and end are sent in both
        // cases.
        val isFullRange = isFullDayRange(config.start, config.end)
        if (isFullRange) {
            builder.setEnableAllDay(config.isEnabled).setEnabledPeriodTime(false)
        } else {
            builder.setEnableAllDay(false).setEnabledPeriodTime(config.isEnabled)
        }
        builder.setStart(config.start).setEnd(config.end)
        return connector.configFeature().setDNDConfig(builder.create())
    }

    private fun isFullDayRange(start: Int, end: Int): Boolean {
        return if (compat.isSupportTimeAcrossDays()) {
            // 1439 is the span of the 0 to 1439 whole-day range that toWKConfig falls back to.
            start == end || end - start == 1439 || end - start == -1
        } else {
            end - start == 1439
        }
    }

    private fun FcDNDConfig.toWKConfig(): WKTimeRangeConfig {
        var wkStart = start
        var wkEnd = end
        // The model is enabled when either device mode flag is set.
        val wkIsEnable = isEnabledAllDay || isEnabledPeriodTime
        val isFullRange = isFullDayRange(wkStart, wkEnd)
        if (isEnabledAllDay && !isFullRange) {// All day enabled but the range is not a full day, reset to the whole day
            wkStart = 0
            wkEnd = 1439
        }
        return WKTimeRangeConfig(wkIsEnable, wkStart, wkEnd)
    }

    override fun observeConfig(replay: Boolean): Observable<WKTimeRangeConfig> {
        val source = connector.configFeature().observerDNDConfig()
        // getDNDConfig is called when observeConfig runs, not when a subscriber attaches, so the
        // replayed item can be older than the subscription.
        return (if (replay) source.startWithItem(connector.configFeature().getDNDConfig()) else source)
            .map { it.toWKConfig() }
    }
}
