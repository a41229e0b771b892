package com.pellanex.sdk.core.device.bt.http;

/** Stand-in for the vendor SDK's Bluetooth bandwidth test settings: lengths and counts each way. */
public class StripWidthTest {
    private int upLenth;
    private int downLenth;
    private int upNum;
    private int downNum;

    public int getUpLenth() { return upLenth; }
    public void setUpLenth(int v) { upLenth = v; }
    public int getDownLenth() { return downLenth; }
    public void setDownLenth(int v) { downLenth = v; }
    public int getUpNum() { return upNum; }
    public void setUpNum(int v) { upNum = v; }
    public int getDownNum() { return downNum; }
    public void setDownNum(int v) { downNum = v; }

    @Override
    public String toString() {
        return "StripWidthTest{up=" + upLenth + "x" + upNum + ", down=" + downLenth + "x" + downNum + "}";
    }
}
