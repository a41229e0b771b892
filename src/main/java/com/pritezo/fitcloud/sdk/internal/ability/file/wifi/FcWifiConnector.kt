/*
 * Abstract base for a Wi-Fi link setup: subclasses use the shared connector, its application
 * context and the WifiBleRetriever command object to emit a Connection with the owner IP and
 * endpoint address.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.wifi

import android.app.Application
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.ability.file.retriever.WifiBleRetriever
import io.reactivex.rxjava3.core.Observable

internal abstract class FcWifiConnector(
    val connector: FcConnectorImpl,
    val cmd: WifiBleRetriever,
) {

    val context: Application = connector.application

    data class Connection(
        val isP2p: Boolean,
        val ownerIp: String,
        val endpointAddress: String,
    )

    abstract fun establishConnection(): Observable<Connection>
}
