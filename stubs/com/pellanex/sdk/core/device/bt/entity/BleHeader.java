package com.pellanex.sdk.core.device.bt.entity;

/** Stand-in for the vendor SDK's frame header: message id, split flag, and for a split frame its last index and own index. */
public class BleHeader {
    private int msgId;
    private boolean encrypted;
    private int msgSplit;
    private int frameTotal;
    private int frameSeq;

    public BleHeader(int msgId, boolean encrypted, int msgSplit, int frameTotal, int frameSeq) {
        this.msgId = msgId;
        this.encrypted = encrypted;
        this.msgSplit = msgSplit;
        this.frameTotal = frameTotal;
        this.frameSeq = frameSeq;
    }

    public int getMsgId() { return msgId; }
    public boolean isEncrypted() { return encrypted; }
    /** 0 for a whole message, 1 for one frame of a split message. */
    public int getMsgSplit() { return msgSplit; }
    /** The index of the last frame (frames are 0..frameTotal). */
    public int getFrameTotal() { return frameTotal; }
    public int getFrameSeq() { return frameSeq; }

    @Override
    public String toString() {
        return "BleHeader{msgId=" + msgId + ", split=" + msgSplit + ", frame=" + frameSeq + "/" + frameTotal + "}";
    }
}
