package com.pellanex.sdk.core.feed.tts;

import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.utils.SobLog;

/**
 * Stand-in for the vendor SDK's TTS broadcast to the device (command 75): each PCM piece goes out
 * as data type 0x31, the end of a reply as 0x32 with no data. The device's 0x30 (stop) drops
 * the rest of the current reply.
 */
public class TtsBtDataManager {
    private static final String TAG = "TtsBtDataManager";
    private static final TtsBtDataManager INSTANCE = new TtsBtDataManager();
    private volatile boolean stopped;

    public static TtsBtDataManager getInstance() {
        return INSTANCE;
    }

    public void enqueuePcmData(byte[] pcm, boolean last) {
        if (stopped) {
            if (last) stopped = false;
            return;
        }
        if (pcm != null && pcm.length > 0) {
            BleMsgManager.getInstance().sendRequestMsgNoEncryption(75, 0x31, pcm);
        }
        if (last) {
            BleMsgManager.getInstance().sendRequestMsgNoEncryption(75, 0x32, new byte[0]);
        }
    }

    public void handMsg(BleData bleData) {
        int type = bleData.getBlePayload().getDataType();
        SobLog.d(TAG, "device tts message " + type);
        if (type == 0x30) {
            stopped = true;
        }
    }

    public void resetAll() {
        stopped = false;
    }
}
