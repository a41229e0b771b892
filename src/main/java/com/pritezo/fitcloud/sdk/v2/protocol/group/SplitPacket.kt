/*
 * Pairs one FcProtocolPacket with an index and a count; it holds data only.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.group

import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket

class SplitPacket(
    val packet: FcProtocolPacket,
    val index: Int,
    val count: Int,
) {
}
