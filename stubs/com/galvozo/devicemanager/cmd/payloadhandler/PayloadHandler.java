// Stand-in for the galvozo device manager's payload handler base class (vendor SDK, not served):
// a Callable that decodes one payload into a model.
package com.galvozo.devicemanager.cmd.payloadhandler;

import java.util.concurrent.Callable;

public abstract class PayloadHandler<T> implements Callable<T> {
    private final byte[] payload;

    public PayloadHandler(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
