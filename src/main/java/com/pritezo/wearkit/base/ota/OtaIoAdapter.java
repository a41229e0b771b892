package com.pritezo.wearkit.base.ota;

import io.reactivex.rxjava3.core.Observable;

/**
 * The link an {@link OtaSender} talks over: its state, the packets the device sends, and a
 * blocking write of one packet.
 */
public interface OtaIoAdapter {

    /** Whether the link is up. */
    boolean getState();

    Observable<Boolean> observeState();

    Observable<byte[]> receivePacket();

    /** Writes one packet, blocking until it is written. */
    void sendPacket(byte[] bytes);
}
