/*
 * Mutable holder of a decode switch and two packet sizes, which stay false or zero until set.
 */
package com.pellanex.sdk.req;

/** Stand-in for the vendor SDK's Opus packet sizes sent with an audio stream. */
public class OpusExtraInfo {
    private boolean decodeOpus;
    private int opusInputPackageSize;
    private int opusOutputPackageSize;

    public boolean isDecodeOpus() { return decodeOpus; }
    public void setDecodeOpus(boolean decodeOpus) { this.decodeOpus = decodeOpus; }
    public int getOpusInputPackageSize() { return opusInputPackageSize; }
    public void setOpusInputPackageSize(int size) { this.opusInputPackageSize = size; }
    public int getOpusOutputPackageSize() { return opusOutputPackageSize; }
    public void setOpusOutputPackageSize(int size) { this.opusOutputPackageSize = size; }
}
