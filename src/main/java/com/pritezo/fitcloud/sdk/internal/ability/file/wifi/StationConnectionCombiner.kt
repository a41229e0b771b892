/*
 * Joins the station owner IP and the file address into a Connection whose first argument is false.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.wifi

import io.reactivex.rxjava3.functions.BiFunction

internal object StationConnectionCombiner : BiFunction<String, String, FcWifiConnector.Connection> {
    override fun apply(
        ownerIp: String,
        fileAddress: String,
    ): FcWifiConnector.Connection = FcWifiConnector.Connection(false, ownerIp, fileAddress)
}
