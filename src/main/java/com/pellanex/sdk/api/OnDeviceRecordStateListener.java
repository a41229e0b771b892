package com.pellanex.sdk.api;

/**
 * The TYPE_ constants fill the type argument of every callback here; STATE_START and STATE_END are
 * values only for the state argument of onStateChange.
 */
public interface OnDeviceRecordStateListener {
    int TYPE_RECORD = 1;
    int TYPE_CALL_RECORD = 2;
    int TYPE_A2DP_TRANSLATE = 3;

    /**
     * 录音器状态回调，默认不处理。
     *
     * @param type   录音状态类型（TYPE_RECORD / TYPE_CALL_RECORD / TYPE_A2DP_TRANSLATE）
     * @param status 录音器状态
     */
    default void onRecorderStatus(int type, int status) {}
    /**
     * 传输开始
     */
    int STATE_START = 1;

    /**
     * 传输结束
     */
    int STATE_END = 2;

    /**
     * 当设备录音状态，传输开始，或者传输结束
     * @param type 录音状态类型
     * @param state 录音状态（STATE_START / STATE_END）
     */
    void onStateChange(int type,int state);
    /**
     * 当设备传输中异常时回调
     * @param type 录音状态类型
     * @param errCode 错误码
     */
    void onError(int type,int errCode);
}
