/*
 * Translates women's health reminder settings between WKWomenHealthConfig and the
 * _WomenHealthConfig protobuf that connector.configFeature stores and sends. Reads, observation
 * and writes all pass through the two private mappers. Every field is copied unchanged except
 * latest, which is a Date in the model and a device-seconds value in the protobuf. PbTimeUtil
 * performs that time conversion in both directions, so both mappers must change together if the
 * time format changes.
 */
package com.pritezo.wearkit.prototb.internal.ability.config

import com.pritezo.wearkit.apis.ability.config.WKWomenHealthAbility
import com.pritezo.wearkit.apis.model.config.WKWomenHealthConfig
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbTimeUtil
import com.pritezo.wearkit.prototb.internal.pb._WomenHealthConfig
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.util.Date

internal class WomenHealthAbility(
    private val connector: PbConnector
) : WKWomenHealthAbility {

    override val config: WKWomenHealthConfig get() {
        return connector.configFeature.womenHealthConfig.toWKConfig()
    }

    override fun observeConfig(replay: Boolean): Observable<WKWomenHealthConfig> {
        return connector.configFeature.observeWomenHealthConfig(replay)
            .map { config -> config.toWKConfig() }
    }

    override fun setConfig(config: WKWomenHealthConfig): Completable {
        return connector.configFeature.sendWomenHealthConfig(config.toWomenHealthConfig())
    }


    override val compat = object : WKWomenHealthAbility.Compat {}

    private fun WKWomenHealthConfig.toWomenHealthConfig(): _WomenHealthConfig {
        return _WomenHealthConfig.newBuilder()
            .setMode(mode)
            .setRemindTime(remindTime)
            .setRemindAdvance(remindAdvance)
            .setRemindType(remindType)
            .setCycle(cycle)
            .setDuration(duration)
            .setLatest(PbTimeUtil.millisToDeviceSeconds(latest.time))
            .setMenstruationEnd(menstruationEnd)
            .setRemindFlags(remindFlags)
            .build()
    }

    private fun _WomenHealthConfig.toWKConfig(): WKWomenHealthConfig {
        return WKWomenHealthConfig(
            mode = mode,
            remindTime = remindTime,
            remindAdvance = remindAdvance,
            remindType = remindType,
            cycle = cycle,
            duration = duration,
            latest = Date(PbTimeUtil.secondsToDeviceMillis(latest)),
            menstruationEnd = menstruationEnd,
            remindFlags = remindFlags
        )
    }

}
