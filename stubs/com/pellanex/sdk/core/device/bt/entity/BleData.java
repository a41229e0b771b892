package com.pellanex.sdk.core.device.bt.entity;

/** Stand-in for the vendor SDK's parsed frame: header, payload and the frame's length. */
public class BleData {
    private final BleHeader header;
    private BlePayload blePayload;
    public final int length;

    public BleData(BleHeader header, BlePayload blePayload, int length) {
        this.header = header;
        this.blePayload = blePayload;
        this.length = length;
    }

    public BleHeader getHeader() { return header; }
    public BlePayload getBlePayload() { return blePayload; }
    public void setBlePayload(BlePayload blePayload) { this.blePayload = blePayload; }
}
