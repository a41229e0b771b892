package com.pellanex.sdk.core.feed.bt;

import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.feed.FeedManager;
import com.pellanex.sdk.utils.SobLog;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the vendor SDK's feed file transfer with the device (data types 0x20-0x2f):
 * 0x21 the device asks for a file, 0x23 it answers the download start (status 0: send the file's
 * packets), 0x25 it has received the whole file.
 */
public class FileBtDataManager {
    private static final String TAG = "FileBtDataManager";
    private static final FileBtDataManager INSTANCE = new FileBtDataManager();

    public static FileBtDataManager getInstance() {
        return INSTANCE;
    }

    public void handMsg(BleData bleData) {
        byte[] data = bleData.getBlePayload().getDatas();
        switch (bleData.getBlePayload().getDataType()) {
            case 0x21: {
                FeedBleDataUtils.ParsedFileUpdateHeader h = FeedBleDataUtils.parseFileUpdate(data);
                if (h != null) FeedManager.getInstance().handleFileUpdateReq(h.fileType, h.fileId, h.index);
                break;
            }
            case 0x23: {
                FeedBleDataUtils.ParsedDownStartHeader h = FeedBleDataUtils.parseDownStart(data);
                if (h == null) break;
                String path = FeedManager.getInstance().handleDownStartRsp(h.fileType, h.status);
                if (h.status == 0) {
                    try {
                        for (byte[] packet : FeedManager.getInstance().buildFilePackets(new File(path))) {
                            BleMsgManager.getInstance().sendRequestMsgNoEncryption(75, packet);
                        }
                    } catch (IOException e) {
                        SobLog.e(TAG, "file packets: " + e.getMessage());
                    }
                }
                break;
            }
            case 0x25: {
                FeedBleDataUtils.ParsedDownStartHeader h = FeedBleDataUtils.parseDownStart(data);
                if (h != null) FeedManager.getInstance().handleDownDoneRsp(h.fileType, h.status);
                break;
            }
            default:
                SobLog.d(TAG, "file message " + bleData.getBlePayload().getDataType());
        }
    }
}
