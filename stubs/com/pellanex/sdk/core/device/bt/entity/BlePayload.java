package com.pellanex.sdk.core.device.bt.entity;

/**
 * Stand-in for the vendor SDK's frame payload: the command byte (-1 on the later frames of a split
 * message) and the data after it, whose first byte is the data type.
 */
public class BlePayload {
    private int cmdType;
    private byte[] datas;

    public BlePayload(int cmdType, byte[] datas) {
        this.cmdType = cmdType;
        this.datas = datas;
    }

    public int getCmdType() { return cmdType; }
    public byte[] getDatas() { return datas; }
    public void setDatas(byte[] datas) { this.datas = datas; }

    /** The first data byte, unsigned; -1 when there is no data. */
    public int getDataType() {
        return datas == null || datas.length == 0 ? -1 : datas[0] & 0xFF;
    }
}
