/*
 * Reduces each station Connection to its ownerIp string, the form that StationConnectionCombiner
 * takes.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.wifi

import com.pritezo.wearkit.base.wifi.WifiStationConnector
import io.reactivex.rxjava3.functions.Function

internal object StationOwnerIpExtractor : Function<WifiStationConnector.Connection, String> {
    override fun apply(it: WifiStationConnector.Connection): String = it.ownerIp
}
