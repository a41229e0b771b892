// Stand-in for the vendor's camera-capturer JNI library (com.shenju.cameracapturer, not served):
// one encoded frame as OSIJni.runEncoder hands it back.
package com.shenju.cameracapturer;

public class FrameData {
    /** The encoded frame, H.264 Annex B. */
    public byte[] frameData = new byte[0];
    /** 2 for a key frame, 1 for any other frame. */
    public int frameType;

    public byte[] getFrameData() {
        return frameData;
    }

    public int getFrameType() {
        return frameType;
    }
}
