/*
 * Bridges the women-health config between the connector and WKWomenHealthConfig. Every entry point
 * first checks compat.isSupport and fails with WKUnsupportedException when it is false. The getter
 * throws, while observeConfig and setConfig return an error stream. Both conversions narrow mode
 * to 0 to 3 and remind type to 0 or 1, and the latest-period date is passed through a Calendar.
 */
package com.pritezo.wearkit.fitcloud.ability.config

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.FcWomenHealthConfig
import com.pritezo.wearkit.apis.ability.config.WKWomenHealthAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.config.WKWomenHealthConfig
import com.pritezo.wearkit.fitcloud.ability.b2b.DeviceFeatureSupport
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.util.Calendar

internal class WomenHealthAbilityImpl(rawConnector: FcConnector) : WKWomenHealthAbility {

    val connector = rawConnector

    override val compat: WKWomenHealthAbility.Compat = object : WKWomenHealthAbility.Compat {
        override fun isSupport(): Boolean {
            return DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.WOMEN_HEALTH)
        }

        override fun isSupportRemindFlags(): Boolean {
            return when {
                else -> false
            }
        }
    }

    override val config: WKWomenHealthConfig
        get() {
            // Throws synchronously, so callers must check compat first or catch the exception.
            if (!compat.isSupport()) throw WKUnsupportedException()
            return connector.configFeature().getWomenHealthConfig().toWKConfig()
        }

    override fun observeConfig(replay: Boolean): Observable<WKWomenHealthConfig> {
        // Support is checked when observeConfig is called, not when a subscriber attaches.
        if (!compat.isSupport()) return Observable.error(WKUnsupportedException())
        val observable = connector.configFeature().observerWomenHealthConfig().map { it.toWKConfig() }
        if (!replay) return observable
        // fromCallable delays reading the current config until subscription, so the replayed item
        // is current and a failure in the read reaches onError.
        return observable.startWith(Observable.fromCallable { connector.configFeature().getWomenHealthConfig().toWKConfig() })
    }

    override fun setConfig(config: WKWomenHealthConfig): Completable {
        // The unsupported case fails through the returned Completable, not by throwing.
        if (!compat.isSupport()) return Completable.error(WKUnsupportedException())
        return connector.configFeature().setWomenHealthConfig(config.toFcConfig())
    }

    private fun WKWomenHealthConfig.toFcConfig(): FcWomenHealthConfig {
        // Wraps the model's Date in a Calendar for the builder, using the default time zone.
        val latest = Calendar.getInstance()
        latest.time = this.latest

        return FcWomenHealthConfig.Builder()
            .setMode(
                when (this.mode) {
                    // Modes 1 to 3 pass through unchanged. Any other value, such as 7 or -1, is
                    // sent as 0.
                    1 -> 1
                    2 -> 2
                    3 -> 3
                    else -> 0
                }
            )
            .setRemindTime(this.remindTime)
            .setMenstruationCycle(this.cycle)
            .setMenstruationRemindAdvance(this.remindAdvance)
            .setMenstruationDuration(this.duration)
            .setMenstruationLatest(latest)
            .setMenstruationEndDay(this.menstruationEnd)
            .setPregnancyRemindType(
                when (this.remindType) {
                    // Only 1 is kept, so a remind type of 2 is sent as 0.
                    1 -> 1
                    else -> 0
                }
            )
            .create()
    }

    private fun FcWomenHealthConfig.toWKConfig(): WKWomenHealthConfig {
        // The same narrowing on read makes an unknown device mode appear as 0.
        val mode = when (this.mode) {
            1 -> 1
            2 -> 2
            3 -> 3
            else -> 0
        }
        val remindTime = this.remindTime
        val remindAdvance = this.menstruationRemindAdvance
        val remindType = when (this.pregnancyRemindType) {
            1 -> 1
            else -> 0
        }
        val cycle = this.menstruationCycle
        val duration = this.menstruationDuration
        val latest = Calendar.getInstance()
        // getMenstruationLatest fills the Calendar passed to it, and its time then becomes the
        // model's date.
        this.getMenstruationLatest(latest)
        val menstruationEnd = this.menstruationEndDay

        return WKWomenHealthConfig(
            mode,
            remindTime,
            remindAdvance,
            remindType,
            cycle,
            duration,
            latest.time,
            menstruationEnd
        )
    }

}
