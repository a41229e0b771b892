package com.pellanex.sdk.core.device.bt.entity;

import java.util.ArrayList;

/**
 * Stand-in for the vendor SDK's split-data ack: the acked command, its group ("11" acks an ack),
 * its sequence bits and one '0'/'1' string of eight frame flags per byte.
 */
public class BleFileDataAck {
    private final int ackCmdType;
    private final String ackGroup;
    private final String ackSeq;
    private final ArrayList<String> ackFlag;

    public BleFileDataAck(int ackCmdType, String ackGroup, String ackSeq, ArrayList<String> ackFlag) {
        this.ackCmdType = ackCmdType;
        this.ackGroup = ackGroup;
        this.ackSeq = ackSeq;
        this.ackFlag = ackFlag;
    }

    public int getAckCmdType() { return ackCmdType; }
    public String getAckGroup() { return ackGroup; }
    public String getAckSeq() { return ackSeq; }
    public ArrayList<String> getAckFlag() { return ackFlag; }
}
