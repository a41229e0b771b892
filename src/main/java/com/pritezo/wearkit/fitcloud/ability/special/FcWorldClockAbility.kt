/*
 * Bridges the device's world clock settings to WKWorldClockAbility. isSupport is derived from the
 * connector's maximum clock count. Outgoing clocks are rebuilt as FcWorldClock with 0 as the first
 * argument, carrying only the offset and the city name. Incoming clocks pass through
 * WorldClockMapper.
 */
package com.pritezo.wearkit.fitcloud.ability.special

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWorldClock
import com.pritezo.wearkit.apis.ability.special.WKWorldClockAbility
import com.pritezo.wearkit.apis.model.special.WKWorldClock
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function

class FcWorldClockAbility(rawConnector: FcConnector) : WKWorldClockAbility {

    private val connector: FcConnector = rawConnector

    override val compat: WKWorldClockAbility.Compat = object : WKWorldClockAbility.Compat {
        @Suppress("DEPRECATION")
        override val isSupport: Boolean get() {
            // This reads the live connector value on every access, so it is true only while the
            // device reports a positive maximum.
            return worldClockMaxNumber > 0
        }

        override val worldClockMaxNumber: Int get() {
            return connector.settingsFeature().supportMaxWorldClocks()
        }
    }

    override fun requestClocks(): Single<List<WKWorldClock>> {
        return connector.settingsFeature().requestWorldClockList()
            .map(WorldClockMapper)
    }

    override fun setClocks(list: List<WKWorldClock>?): Completable {
        // A null list produces an empty list, which is still sent to the device.
        val fcClocks = arrayListOf<FcWorldClock>()
        list?.forEach {
            fcClocks.add(FcWorldClock(0, it.zoneOffsetMillis, it.cityName))
        }
        // The conversion happens when setClocks is called, not when the Completable is subscribed.
        return connector.settingsFeature().setWorldClockList(fcClocks)
    }

    /**
     * The mapper is stateless, so one shared instance serves every requestClocks call.
     */
    object WorldClockMapper : Function<List<FcWorldClock>, List<WKWorldClock>> {
        override fun apply(clocks: List<FcWorldClock>): List<WKWorldClock> {
            val wkClocks = arrayListOf<WKWorldClock>()
            clocks.forEach {
                // Only the city name and offset come from the device record, and the second
                // argument is always an empty string.
                wkClocks.add(
                    WKWorldClock(
                        it.cityName,
                        "",
                        it.zoneOffsetMillis
                    )
                )
            }
            return wkClocks
        }
    }
}
