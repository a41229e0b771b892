package com.pritezo.fitcloud.sdk.internal;

import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket;

import io.reactivex.rxjava3.core.Completable;

public final class PacketSender {
    /**
     * Wraps group, code and payload into one FcProtocolPacket and hands it to the connector.
     */
    public static Completable send(byte group, byte code, byte[] payload, FcConnectorImpl connector) {
        return ConnectorPackets.send(connector, new FcProtocolPacket(group, code, payload));
    }
}
