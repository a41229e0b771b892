/*
 * Maps the hotspot, station and P2p connector failures into FcFileTransferException, so callers of
 * the file transfer code handle a single exception type.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.wifi

import com.pritezo.fitcloud.sdk.exception.FcFileTransferException
import com.pritezo.wearkit.base.wifi.LocalHotspotConnector
import com.pritezo.wearkit.base.wifi.P2pConnector
import com.pritezo.wearkit.base.wifi.WifiStationConnector

internal fun Throwable.toFileTransferException(): Throwable {
    if (this is FcFileTransferException) return this
    if (this is LocalHotspotConnector.LocalHotspotException) return FcFileTransferException(0, message, this)
    if (this is WifiStationConnector.WifiStationException) return FcFileTransferException(0, message, this)
    if (this is P2pConnector.P2pException) return FcFileTransferException(0, message, this)
    // Any other throwable, including one that is already an FcFileTransferException, is returned
    // unchanged.
    return this
}
