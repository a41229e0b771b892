/*
 * Joins the P2P owner IP and the file address into a Connection whose first argument is true.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.wifi

import io.reactivex.rxjava3.functions.BiFunction

internal object P2pConnectionCombiner : BiFunction<String, String, FcWifiConnector.Connection> {
    override fun apply(
        ownerIp: String,
        fileAddress: String,
    ): FcWifiConnector.Connection = FcWifiConnector.Connection(true, ownerIp, fileAddress)
}
