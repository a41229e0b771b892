// Stand-in for the glasses/watch vendor SDK's video frame (com.base.sdk.entity.apps), not served:
// one picture or frame that the device sent, plain data.
package com.base.sdk.entity.apps;

public class WmVideoFrameInfo implements Cloneable {
    /** 9: a JPEG scan without its header, 8: a long-chat picture, 2: other. */
    public int frameType;
    /** The length the device announced. */
    public int frameLen;
    public byte[] frameData;

    @Override
    public WmVideoFrameInfo clone() throws CloneNotSupportedException {
        return (WmVideoFrameInfo) super.clone();
    }
}
