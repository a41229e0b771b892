/*
 * Runs a Bluetooth bandwidth test as one shared instance. readyStripWidthTest parses the test
 * settings, builds the downlink payload from an asset file and cuts it into CRC-tagged blocks in
 * blockMap on a worker thread. next() then sends the blocks one by one for the configured number
 * of rounds and records the gaps between calls, while readyNext and fillData pre-frame the
 * following block into msgSplitNextMap. On the uplink, startReciverData and reciverData count
 * packets and record CRC pairs and timings. The downing and uping flags let whichever direction
 * finishes last reset the shared state through closeStripWidth.
 */
package com.pellanex.sdk.core.device.bt.http;

import android.content.Context;

import com.pellanex.sdk.LogFormatter;
import com.pellanex.sdk.business.LogHelper;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.BtMsgReceiverHandler;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.utils.BleDataTool;
import com.pellanex.sdk.utils.SobLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 带宽测试管理类
 */
public class StripWidthTestManage {
    private String TAG = StripWidthTestManage.class.getSimpleName();

    /**
     * Set by init from the asset file; readyDatas repeats or cuts it to make the downlink payload,
     * so init must run before a test is prepared.
     */
    private byte[] fileContent;//带宽测试下行文件内容

    /**
     * Created lazily by getInstance with no synchronization; the worker threads below share this
     * one object's fields.
     */
    private static StripWidthTestManage instance;

    private Context mContext;

    private final String filePath = "file:///android_asset/" + "tripwidthtest.txt";

    /**
     * Largest data part of one block: device memory minus 4 bytes. readyStripWidthTest and
     * startReciverData both recompute it from the current device info.
     */
    private int blockSize;//设备缓冲空间大小减去CRC长度

    private StripWidthTest mStripWidthTest;
    /**
     * While true, further readyStripWidthTest calls are ignored until closeStripWidth clears it.
     */
    public boolean isStripWidthTestStart = false;//带宽开始标志,带宽测试进行中/空闲中

    /**
     * Index of the block last sent in the current round; -1 means no block has been sent yet in
     * this round, so no gap is recorded.
     */
    private int sendPage = -1;
    /**
     * Zero-based count of finished downlink rounds, compared with getDownNum().
     */
    private int sendNum = 0;

    /**
     * Block index to the framed block (0x01 flag, CRC16B bytes, data), filled by the worker thread
     * in readyStripWidthTest.
     */
    private HashMap<Integer, byte[]> blockMap = new HashMap<>();
    /**
     * Uplink msgId to "received CRC hex-computed CRC"; a repeated msgId overwrites the earlier
     * entry.
     */
    private LinkedHashMap<Integer, String> receiverMap = new LinkedHashMap<>();
    /**
     * Keyed "round-page", so the summary in next() splits the key on '-' to print both parts.
     */
    private LinkedHashMap<String, Long> blockTime = new LinkedHashMap<>();//分包发送时间间隔
    private LinkedHashMap<String, Long> reciverTime = new LinkedHashMap<>();
    /**
     * Zero-based count of uplink packets announced by startReciverData; -1 before the first one.
     */
    private int reciverNum = -1;
    private byte[] sendDatas;
    private long lastTime = 0;
    /**
     * downing and uping are true while that direction is running; each direction resets everything
     * on finishing only if the other flag is false.
     */
    private boolean downing = false;
    private boolean uping = false;

    /**
     * Group index to the list of frames that fillData built for the next block.
     */
    private HashMap<Integer, ArrayList<byte[]>> msgSplitNextMap = new HashMap<>();

    private int nextId = 0;

    public static StripWidthTestManage getInstance() {
        if (instance == null) {
            instance = new StripWidthTestManage();
        }
        return instance;
    }


    /**
     * Sizes the buffer from available() and fills it with a single read call; returns null if the
     * asset cannot be opened or read.
     */
    private byte[] readFile() {
        InputStream inputStream = null;
        try {
            inputStream = mContext.getAssets().open("tripwidthtest.txt");
            int length = inputStream.available();
            byte[] buffer = new byte[length];
            inputStream.read(buffer);
            SobLog.show(TAG, "readFile--" + length);
            inputStream.close();
            return buffer;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            SobLog.show(TAG, "readFile---" + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            SobLog.show(TAG, "readFile---" + e.getMessage());
        }
        return null;
    }

    /**
     * Resets both the downlink and the uplink state and clears the start flag, so a new test can
     * be prepared.
     */
    public void closeStripWidth() {
        SobLog.d(TAG, "closeStripWidth");
        blockMap.clear();
        blockTime.clear();
        receiverMap.clear();
        reciverTime.clear();
        sendDatas = null;
        isStripWidthTestStart = false;
        sendNum = 0;
        sendPage = -1;
        reciverNum = -1;
        receiverSum = 0;

    }

    public HashMap<Integer, ArrayList<byte[]>> getMsgSplitNextMap() {
        return msgSplitNextMap;
    }

    public int getNextId() {
        return nextId;
    }

    public StripWidthTest getStripWidthTest() {
        return mStripWidthTest;
    }

    public interface IonDataReadyFinish {
        void onFinish();
    }

    private IonDataReadyFinish ionDataReadyFinish;

    /**
     * Must be called before readyStripWidthTest, because readyDatas uses the file content loaded
     * here.
     */
    public void init(Context context) {
        mContext = context;
        fileContent = readFile();
    }


    public void setIonDataReadyFinish(IonDataReadyFinish ionDataReadyFinish) {
        this.ionDataReadyFinish = ionDataReadyFinish;
    }

    /**
     * Clears only the downlink side; the uplink counters and the start flag stay as they are.
     */
    public void stopSend() {
        blockMap.clear();
        blockTime.clear();
        sendDatas = null;
        sendPage = -1;
    }

    /**
     * 开始准备带宽数据
     *
     * @param datas 命令值对应的数据
     */
    public void readyStripWidthTest(byte[] datas) {
        // The settings need at least 14 bytes: bytes 2–3 hold the up count, 4–7 the up length, 8–9
        // the down count and 10–13 the down length, all read little-endian.
        if (datas == null || datas.length < 14) {
            SobLog.show(TAG, "readyStripWidthTest--invalid data--");
            return;
        }
        if (!isStripWidthTestStart) {
            SobLog.show(TAG, "开始带宽测试--准备数据--" + isStripWidthTestStart);
            // Clears anything left from an earlier run before the flag is set again.
            closeStripWidth();
            isStripWidthTestStart = true;
            mStripWidthTest = null;
            mStripWidthTest = new StripWidthTest();
            byte[] numByte2 = new byte[2];
            System.arraycopy(datas, 2, numByte2, 0, 2);

            byte[] upLenbyte = new byte[4];
            System.arraycopy(datas, 4, upLenbyte, 0, 4);

            byte[] num2byte = new byte[2];
            System.arraycopy(datas, 8, num2byte, 0, 2);
            byte[] downLenbyte = new byte[4];
            System.arraycopy(datas, 10, downLenbyte, 0, 4);

            mStripWidthTest.setDownNum(ByteTools.little_bytesToInt(num2byte));
            mStripWidthTest.setDownLenth(ByteTools.little_bytesToInt(downLenbyte));

            mStripWidthTest.setUpNum(ByteTools.little_bytesToInt(numByte2));
            mStripWidthTest.setUpLenth(ByteTools.little_bytesToInt(upLenbyte));
            SobLog.show(TAG, "测试配置" + mStripWidthTest.toString());

            int deviceMemory = BtMsgReceiverHandler.getInstance().getBleDeviceInfo().getDeviceMemory();

            // Example: a device memory of 244 gives blocks of 240 data bytes.
            blockSize = deviceMemory - 4;//设备缓冲空间大小减去CRC长度为最大接收量
            if (mStripWidthTest.getDownLenth() > 0) {
                mStripWidthTest.getUpLenth();
            }
            BleMsgManager.getInstance().setMsgInterval(6);
            // With no downlink to send, the callback fires at once on the caller's thread;
            // otherwise it fires later from the worker thread.
            if (mStripWidthTest.getDownLenth() <= 0 || mStripWidthTest.getDownNum() <= 0) {
                if (ionDataReadyFinish != null) {
                    ionDataReadyFinish.onFinish();
                }
            } else {
                sendDatas = null;
                new Thread() {
                    @Override
                    public void run() {
                        //准备带宽下行数据
                        readyDatas();
                        // If device info is missing or the payload is empty, blockMap stays empty
                        // but onFinish is still called, so next() goes straight to the
                        // end-of-round logic.
                        if (BtMsgReceiverHandler.getInstance().getBleDeviceInfo() != null
                                && sendDatas != null
                                && sendDatas.length > 0) {
                            downing = true;
                            // When the payload is smaller than blockSize, one block is stored
                            // under key 0; a payload exactly blockSize long takes the split path
                            // as a single page.
                            if (blockSize > sendDatas.length) {
                                //不分包 方式 组包MTU
                                byte[] crcbyte = BleDataTool.getCRC16B(sendDatas);
                                byte[] bytetemp = new byte[1];
                                bytetemp[0] = (byte) (0x01 & 0xFF);//分包
                                byte[] byte4 = ByteTools.addBytes(bytetemp, crcbyte);
                                byte[] sonbyte = ByteTools.addBytes(byte4, sendDatas);
                                blockMap.put(0, sonbyte);
                            } else {
                                // Ceiling division. Example: 1000 bytes with blockSize 240 gives 4
                                // full pages plus a remainder, so 5 pages, and the last page holds
                                // 40 bytes.
                                int page = sendDatas.length / blockSize;
                                if (sendDatas.length % blockSize != 0) {
                                    page++;
                                }
                                LogHelper.logWithIndex("readyStripWidthTest--page--", page, TAG);
                                for (int i = 0; i < page; i++) {
                                    byte[] pagebyte = new byte[blockSize];
                                    if (sendDatas.length % blockSize != 0 && i == page - 1) {
                                        pagebyte = new byte[sendDatas.length % blockSize];
                                    }
                                    System.arraycopy(sendDatas, i * blockSize, pagebyte, 0, pagebyte.length);
                                    //分片 为数据 加入 CRC16B
                                    byte[] crcbyte = BleDataTool.getCRC16B(pagebyte);
                                    SobLog.show(TAG, "readyStripWidthTest--page--" + i + "--crc--" + ByteTools.byteArrToHex(crcbyte));

                                    byte[] bytetemp = new byte[1];
                                    bytetemp[0] = (byte) (0x01 & 0xFF);//分包
                                    byte[] byte4 = ByteTools.addBytes(bytetemp, crcbyte);
                                    byte[] sonbyte = ByteTools.addBytes(byte4, pagebyte);

                                    blockMap.put(i, sonbyte);
                                }
                            }
                        }
                        if (ionDataReadyFinish != null) {
                            ionDataReadyFinish.onFinish();
                        }
                    }
                }.start();
            }

        }
    }


    /**
     * Runs only while sendDatas is null, so the payload is built once per preparation;
     * readyStripWidthTest nulls it first.
     */
    private void readyDatas() {
        if (sendDatas == null) {
            sendDatas = new byte[0];
            LogFormatter.logFormatted(new StringBuilder("readyDatas--"), fileContent.length, TAG);
            // A longer file is cut to getDownLenth() bytes. Otherwise the whole file is repeated.
            // Example: a 1000-byte file and a length of 2500 give pages of 1000, 1000 and 500
            // bytes, each copied from the start of the file.
            if (fileContent.length > mStripWidthTest.getDownLenth()) {
                sendDatas = new byte[mStripWidthTest.getDownLenth()];
                System.arraycopy(fileContent, 0, sendDatas, 0, mStripWidthTest.getDownLenth());
            } else {
                SobLog.d(TAG, "getDownLenth--" + mStripWidthTest.getDownLenth());
                int page = mStripWidthTest.getDownLenth() / fileContent.length;
                if (mStripWidthTest.getDownLenth() % fileContent.length != 0) {
                    page++;
                }
                LogHelper.logWithIndex("sendDatas--page--", page, TAG);
                for (int i = 0; i < page; i++) {
                    byte[] pagebyte = new byte[fileContent.length];
                    if (mStripWidthTest.getDownLenth() % fileContent.length != 0 && i == page - 1) {
                        pagebyte = new byte[mStripWidthTest.getDownLenth() % fileContent.length];
                    }
                    System.arraycopy(fileContent, 0, pagebyte, 0, pagebyte.length);
                    sendDatas = ByteTools.addBytes(sendDatas, pagebyte);
                }
            }
        }
    }

    /**
     * 下行发送下一个分片数据
     */
    public void next() {
        // Each call stores the time since the previous call under the key of the block sent
        // before, then sends the next block.
        long now = NtpTimeSync.getAdjustedTime();
        if (sendPage != -1) {
            long time = now - lastTime;
            String key = sendNum + "-" + sendPage;
            blockTime.put(key, time);
        }
        lastTime = now;
        sendPage++;
        LogFormatter.logFormatted(new StringBuilder("next---"), sendPage, TAG);
        if (blockMap.containsKey(sendPage)) {
            SobLog.show(TAG, "send--page--" + (sendPage + 1) + "/" + blockMap.keySet().size());
            BleMsgManager.getInstance().sendRequestMsgNoEncryption2(127, blockMap.get(sendPage));
            readyNext();
        } else {
            if (mStripWidthTest != null) {
                sendNum++;
                // Starts another round from block 0; with a down count of 3, rounds 0, 1 and 2 are
                // sent before the summary.
                if (sendNum < mStripWidthTest.getDownNum()) {
                    SobLog.show(TAG, "进入下一个循环--" + sendNum + "--DownNum--" + mStripWidthTest.getDownNum());
                    // Resetting to -1 makes the recursive call send block 0 and skips recording a
                    // gap across the round boundary.
                    sendPage = -1;
                    next();
                } else {
                    SobLog.show(TAG, "------带宽测试下行结束------");
                    SobLog.show(TAG, "下发数据--循环结束 清空数据--");
                    SobLog.show(TAG, "带宽测试配置：" + mStripWidthTest);
                    SobLog.show(TAG, "设备缓冲区：" + blockSize);
                    SobLog.show(TAG, "MTU：" + BleMsgManager.getInstance().getMsgMtu());
                    SobLog.show(TAG, "------下行数据统计------");
                    SobLog.show(TAG, "下行数据分：" + blockMap.keySet().size() + " 块");
                    // Iterates over a copy of blockTime, because the readyNext thread also writes
                    // to blockTime.
                    LinkedHashMap<String, Long> tempMap = new LinkedHashMap<>();
                    tempMap.putAll(blockTime);
                    ArrayList<String> keys = new ArrayList<>(tempMap.keySet());
                    SobLog.i(TAG, "timeKeys：" + keys.size());
                    for (String key : keys) {
                        long time = tempMap.get(key);
                        String[] ids = key.split("-");
                        SobLog.show(TAG, "第 " + ids[0] + " 个循环，第 " + ids[1] + " 组数据,发送时间：" + time + " ms");
                    }

                    downing = false;
                    SobLog.d(TAG, "uping---" + uping);
                    // If uplink data is still arriving, reciverData performs the reset when it
                    // finishes.
                    if (!uping) {
                        closeStripWidth();
                    }
                }
            }

        }
    }

    /**
     * 子线程中记录时间并预先组包下一个分片数据
     */
    public void readyNext() {
        // On its own thread, records the timing and advances sendPage, then frames the block at
        // the new index into msgSplitNextMap through fillData under message type 127.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long now = NtpTimeSync.getAdjustedTime();
                if (sendPage != -1) {
                    long time = now - lastTime;
                    String key = sendNum + "-" + sendPage;
                    blockTime.put(key, time);
                }
                lastTime = now;
                sendPage++;
                SobLog.d(TAG, "readyNext---" + sendPage);
                if (blockMap.containsKey(sendPage)) {
                    SobLog.show(TAG, "readyNext--page--" + (sendPage + 1) + "/" + blockMap.keySet().size());
                    fillData(blockMap.get(sendPage), 127, msgSplitNextMap);
                }
            }
        }).start();
    }

    private int receiverSum = 0;
    private long lastReceiverTime = 0;

    /**
     * 上行接收开始 接收数据 统计
     */
    public void startReciverData(int msgId) {
        // Recomputed here so the expected packet count uses the current device memory even if no
        // downlink was prepared.
        blockSize = BtMsgReceiverHandler.getInstance().getBleDeviceInfo().getDeviceMemory() - 4;//设备缓冲空间大小减去CRC长度为最大接收量
        long now = NtpTimeSync.getAdjustedTime();
        if (reciverNum != -1) {
            // For later packets, stores the gap since the previous start under the previous packet
            // number.
            long time = now - lastReceiverTime;
            String key = reciverNum + "";
            reciverTime.put(key, time);
        } else {
            // On the first packet only, the expected total is upNum times the pages per upload.
            // Example: up length 1000 and blockSize 240 give 5 pages, and up count 2 gives
            // receiverSum 10.
            if (mStripWidthTest != null && mStripWidthTest.getUpLenth() > 0 && mStripWidthTest.getUpNum() > 0 && blockSize > 0) {
                int uppage = mStripWidthTest.getUpLenth() / blockSize;
                if (mStripWidthTest.getUpLenth() % blockSize != 0) {
                    uppage++;
                }
                receiverSum = mStripWidthTest.getUpNum() * uppage;
            }

        }
        lastReceiverTime = now;
        // The first call moves the counter from -1 to 0.
        reciverNum++;


    }

    //上行带宽测试接收 空中的MsgId
    public void reciverData(int msgId, byte[] reciverData) {
        SobLog.show(TAG, "--reciverNum--" + (reciverNum + 1) + "/" + receiverSum);
        // A packet has byte 0, then the 2-byte CRC sent by the device in bytes 1–2, then the
        // payload; anything shorter than 3 bytes is ignored.
        if (reciverData == null || reciverData.length < 3) {
            return;
        }
        uping = true;
        byte[] surplusbyte = new byte[reciverData.length - 3];
        byte[] crc16byte = new byte[2];
        System.arraycopy(reciverData, 1, crc16byte, 0, 2);
        System.arraycopy(reciverData, 3, surplusbyte, 0, surplusbyte.length);
        // The CRC computed on the payload is stored next to the received one, so the summary shows
        // whether they match.
        String crc16 = BleDataTool.getCRC16(surplusbyte);
        receiverMap.put(msgId, ByteTools.byteArrToHex(crc16byte) + "-" + crc16);

        long now = NtpTimeSync.getAdjustedTime();
        long time = now - lastReceiverTime;
        String key = "" + reciverNum;
        // Time since the latest startReciverData, stored under the current count; the next
        // startReciverData overwrites this key with the full gap between starts.
        reciverTime.put(key, time);
        // Ends when the count reaches receiverSum; if receiverSum was never computed and is still
        // 0, the first packet ends the uplink.
        if ((reciverNum + 1) >= receiverSum) {
            SobLog.show(TAG, "------带宽测试上行结束------");
            SobLog.show(TAG, "带宽测试配置：" + mStripWidthTest);
            SobLog.show(TAG, "设备缓冲区：" + blockSize);
            SobLog.show(TAG, "MTU：" + BleMsgManager.getInstance().getMsgMtu());
            SobLog.show(TAG, "------上行数据CRC统计------");
            LinkedHashMap<Integer, String> tempMap = new LinkedHashMap();
            tempMap.putAll(receiverMap);
            ArrayList<Integer> keys = new ArrayList<>(tempMap.keySet());
            for (int key1 : keys) {
                String value = tempMap.get(key1);
                SobLog.show(TAG, "msgId: " + key1 + " CRC: " + value);
            }

            SobLog.show(TAG, "------上行数据时间统计------");
            LinkedHashMap<String, Long> tempMap2 = new LinkedHashMap();
            tempMap2.putAll(reciverTime);
            ArrayList<String> keys2 = new ArrayList<>(tempMap2.keySet());
            for (String key2 : keys2) {
                long value = tempMap2.get(key2);
                SobLog.show(TAG, "第 " + key2 + " 组数据,接收时间：" + value + " ms");
            }
            uping = false;
            SobLog.d(TAG, "downing---" + downing);
            if (!downing) {
                closeStripWidth();
            }

        }
    }

    public void stopReceiver() {
        receiverMap.clear();
        reciverTime.clear();
        reciverNum = -1;
        receiverSum = 0;
    }

    /**
     * Builds the frames for one block: new msg id, hex header, then groups of up to splitGropLen
     * bytes, each with a type byte in front, cut into frames of mtu-8 data bytes.
     */
    private void fillData(byte[] datas, int types, final HashMap<Integer, ArrayList<byte[]>> msgSplitNextMap) {
        nextId = BleMsgManager.getInstance().addMsgId();
        //需要分包发送
        LogFormatter.logFormatted(new StringBuilder("--split send--"), datas.length, TAG);
        StringBuffer msg = BleDataTool.getMsgHeader(nextId, false, true);
        SobLog.d(TAG, "sendFileData----需要分包发送--" + datas.length);
        int mtu = BleMsgManager.getInstance().getMsgMtu();
        // Example: mtu 20 and device memory 244 give 12 * 243 + 20 - 12 = 2924 bytes per group.
        int splitGropLen = (mtu - 8) * (BtMsgReceiverHandler.getInstance().getBleDeviceInfo().getDeviceMemory() - 1) + mtu - 12;
        int groups = datas.length / splitGropLen;//分几大组发送
        if (datas.length % splitGropLen != 0) {
            groups = groups + 1;
        }
        ArrayList<byte[]> frameBytes = new ArrayList<>();
        LogHelper.logWithIndex("start--frame-bytes--groupPage--", groups, TAG);
        for (int l = 0; l < groups; l++) {
            byte[] group = new byte[splitGropLen];
            /**
             * 这里是处理 分包后 最后一个不足的分片
             */
            if (datas.length % splitGropLen != 0 && l == groups - 1) {
                group = new byte[datas.length - splitGropLen * l];
            }
            System.arraycopy(datas, l * splitGropLen, group, 0, group.length);
            /**
             * 组合 组命令 + 数据
             */
            byte[] bytetemp = new byte[1];
            // Only the low byte of the type is used, so 127 becomes 0x7F.
            bytetemp[0] = ByteTools.int2Bytes(types, 1)[0];
            group = ByteTools.addBytes(bytetemp, group);
            SobLog.d(TAG, "fram-bytes-pageall-" + group.length);
            /**
             * 对每个大组 继续 分片包装
             */
            frameBytes = new ArrayList<byte[]>();
            // A leftover partial frame is added only for the last group. Example: a 242-byte group
            // with mtu 20 gives 20 full frames plus 1 frame of 2 bytes.
            int frames = group.length / (mtu - 8);
            if (group.length % (mtu - 8) != 0 && l == groups - 1) {
                frames++;
            }
            SobLog.d(TAG, "fram-key--" + l + "--frameTotal--" + frames);
            int dataoff = 0;
            for (int i = 0; i < frames; i++) {
                //添加header
                byte[] sonbyte = ByteTools.hexToByteArr(msg.toString());
                // Each frame carries the index of the last frame, then its own index, one byte
                // each, after the header; for the 21-frame example these are 20 and 0–20.
                sonbyte = ByteTools.addBytes(sonbyte, ByteTools.int2Bytes(frames - 1, 1));//总包数
                sonbyte = ByteTools.addBytes(sonbyte, ByteTools.int2Bytes(i, 1));//当前包下标
                //计算分片长度减去8字节
                byte[] subframe = new byte[mtu - 8];
                if (group.length % (mtu - 8) != 0) {
                    if (i == frames - 1 && l == groups - 1) {
                        subframe = new byte[group.length % (mtu - 8)];
                    }
                }
                System.arraycopy(group, dataoff, subframe, 0, subframe.length);
                //加入分片内容
                dataoff = dataoff + subframe.length;
                sonbyte = ByteTools.addBytes(sonbyte, subframe);
                frameBytes.add(sonbyte);
            }

            // Entries are keyed by group index, so a later call replaces groups with the same
            // index.
            msgSplitNextMap.put(l, frameBytes);
        }
    }

}
