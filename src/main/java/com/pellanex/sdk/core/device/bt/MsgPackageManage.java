/*
 * Reassembles BLE messages that arrive split into numbered frames, and tells the peer which frames
 * have arrived. handlePackageMsg posts each BleData to mPkgHandler on a private looper thread.
 * That handler files the frame by msgId in packageMap, marks its seq in the pkgFlagMap bitmap and
 * counts it down in pkgSizeMap. Once seqs 0 through frameTotal are all present, the frames are
 * sorted and their payloads are joined into the first frame. packageOver then posts that frame to
 * the Handler given to init, with msg.what set to the command type. Acks built from the bitmap go
 * to AckQueue for resending, and init must run before handlePackageMsg so the handlers exist.
 */
package com.pellanex.sdk.core.device.bt;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.pellanex.sdk.business.LogHelper;
import com.pellanex.sdk.LogFormatter;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BleHeader;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.core.device.bt.http.StripWidthTestManage;
import com.pellanex.sdk.utils.SobLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MsgPackageManage {

    public MsgPackageManage() {
    }

    private static MsgPackageManage instance;

    public static MsgPackageManage getInstance() {
        if (instance == null) {
            instance = new MsgPackageManage();
        }
        return instance;
    }

    private String TAG = MsgPackageManage.class.getSimpleName();
    /**
     * Distinct frames received per msgId, kept until the message is dispatched.
     */
    private HashMap<Integer, ArrayList<BleData>> packageMap = new HashMap<>();//key 是msgid
    /**
     * Per msgId, one "1" or "0" flag per seq, padded to a multiple of 8; sendAck packs these flags
     * into the ack bytes.
     */
    private HashMap<Integer, String[]> pkgFlagMap = new HashMap<>();//key 是msgid
    /**
     * When set, the next frame of a cmdType 66 message rebuilds that msgId's flags.
     */
    private boolean isSend4203 = false;//是否已发送4203（文件未接收完成）
    /**
     * Payload bytes gathered across successive cmdType 127 messages while a strip width test is
     * active; null when nothing is pending.
     */
    private byte[] stripWidthList;
    /**
     * Flags cover seqs 0 to pkgSize. For example, pkgSize 10 gives 11 frames padded to 16 flags;
     * index 0 starts as "1" and the rest as "0", and pkgSizeMap gets 11.
     */
    private void newAckFlack(int id, int pkgSize) {
        int totalSize = pkgSize + 1;
        //ackFlag长度补齐为8的倍数
        int flagSize = totalSize;
        if (flagSize % 8 != 0) flagSize = flagSize + 8 - (flagSize % 8);
        String[] ackFlag = new String[flagSize];
        for (int i = 0; i < ackFlag.length; i++) {
            if (i == 0) ackFlag[i] = "1";
            else ackFlag[i] = "0";
        }

        LogHelper.logWithIndex("新建ackflag--", flagSize, TAG);
        pkgFlagMap.put(id, ackFlag);
        pkgSizeMap.put(id, totalSize);
    }

    private final int MSG_PACKAGEING = 1001;

    private final int MSG_FILE_SENDACK = 1002;
    private Handler mAckHandler;
    private Handler mPkgHandler;
    private Handler mDistributeHandler;
    private MsgPackageLooperThread msgPackageLooperThread;
    private final int msgTimeInterval = 60;

    public void clear() {
        packageMap.clear();
        pkgFlagMap.clear();
    }

    /**
     * send ack message
     */
    private void sendAck(int cmdType, String[] ackFlag, int id) {
        SobLog.d(TAG, "sendAck--sendAck--" + cmdType + "-ackFlag-" + ackFlag.length + "--id--" + id);
        // The ack is the command type as one hex byte, then "0000", then one byte for every eight
        // flags.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(ByteTools.byteArrToHex(ByteTools.int2Bytes(cmdType, 1)));
        stringBuffer.append("0000");
        StringBuffer s = new StringBuffer();

        for (int i = 0; i < ackFlag.length; i++) {
            s.append(ackFlag[i]);
            // At every eighth flag the group is reversed, so the highest seq of the group comes
            // first in the bit string. 16 flags therefore give two bytes: seqs 7 down to 0, then
            // 15 down to 8.
            if (i != 0 && (i + 1) % 8 == 0) {
                //满足一个byte
                s.reverse();
                SobLog.d(TAG, "distributeBleData--，进行ackFlag赋值--" + s.toString());
                stringBuffer.append(ByteTools.byteToHex(ByteTools.bitToByte(s.toString())));
                s.delete(0, s.length());
            }
        }
        // The ack is queued rather than sent directly, so AckQueue's retries and msgId matching
        // apply to it.
        AckQueue.getInstance().addAck(stringBuffer.toString(), id);
    }

    private int ackSendNum = 0;

    /**
     * Setting the counter to 3 means the handler raises it to 4, sends once and, because 4 is not
     * below 4, schedules no repeat. A lower starting value would repeat the send every 10 ms.
     */
    private void handleAck(String[] ackFlag, int cmdType, int msgId) {
        mAckHandler.removeMessages(MSG_FILE_SENDACK);
        ackSendNum = 3;
        Message msg = new Message();
        msg.what = MSG_FILE_SENDACK;
        msg.obj = ackFlag;
        msg.arg1 = cmdType;
        msg.arg2 = msgId;
        mAckHandler.sendMessage(msg);
    }


    /**
     * Only posts the frame; all map access happens on the looper thread, one frame at a time.
     */
    public void handlePackageMsg(BleData data) {
        Message msg = new Message();
        msg.obj = data;
        msg.what = MSG_PACKAGEING;
        mPkgHandler.sendMessage(msg);
    }

    /**
     * The distribute handler is replaced on every call, but the looper thread is started only
     * once.
     */
    public void init(Handler mDistributeHandler) {
        this.mDistributeHandler = mDistributeHandler;
        SobLog.d(TAG, "mDistributeHandler---" + this.mDistributeHandler);
        if (msgPackageLooperThread == null) {
            msgPackageLooperThread = new MsgPackageLooperThread("MsgPackageLooperThread");
            msgPackageLooperThread.start();
        }
    }

    public class MsgPackageLooperThread extends HandlerThread {

        public MsgPackageLooperThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            // Both handlers below are built without a looper argument, so they bind to the looper
            // prepared here on this thread.
            Looper.prepare();
            //用于处理ack
            mAckHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == MSG_FILE_SENDACK) {
                        SobLog.show(TAG, "接收完成，发送ack");
                        ackSendNum++;
                        String[] ackFlag = (String[]) msg.obj;
                        int datatype = msg.arg1;
                        int id = msg.arg2;
                        SobLog.d(TAG, "handle--ack--" + ackSendNum);
                        sendAck(datatype, ackFlag, id);
                        if (ackSendNum < 4) {
                            //未达到发送次数--接着发送
                            Message nextAckMsg = new Message();
                            nextAckMsg.what = MSG_FILE_SENDACK;
                            nextAckMsg.obj = ackFlag;
                            nextAckMsg.arg1 = datatype;
                            nextAckMsg.arg2 = id;
                            mAckHandler.sendMessageDelayed(nextAckMsg, 10);
                        }
                    }
                }
            };

            mPkgHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    BleData bleData = null;
                    BlePayload blePayload = null;
                    BleHeader header = null;
                    try {
                        bleData = (BleData) msg.obj;
                        if (bleData != null) {
                            blePayload = bleData.getBlePayload();
                            header = bleData.getHeader();
                        }
                    } catch (Exception e) {

                    }
                    int cmdType;
                    if (msg.what == MSG_PACKAGEING) {
                        Log.d(TAG, "distributeBleData--需要组包");
                        BleHeader bleHeader = bleData.getHeader();
                        // Negative seq or total values are dropped before any map is touched.
                        if (bleHeader.getFrameSeq() < 0 || bleHeader.getFrameTotal() < 0) {
                            //数据seq或tol无效--拒绝处理
                            SobLog.d(TAG, "数据 seq或tol无效 --拒绝处理--" + bleHeader.getFrameSeq() + "--" + bleHeader.getFrameTotal());
                            return;
                        }
                        // A new frame cancels any ack repeats still pending from handleAck.
                        mAckHandler.removeMessages(MSG_FILE_SENDACK);
                        //需要组包，先存起来
                        //将需要组包的放入map
                        if (packageMap.containsKey(bleHeader.getMsgId())) {
                            //已有该id的分包--判断是否是一样的cmdType（暂时不处理，认为是同一个cmdType）
                            ArrayList<BleData> dataArrayList = packageMap.get(bleHeader.getMsgId());
                            BlePayload blePayload1 = bleData.getBlePayload();
                            // The command type is taken from the first stored frame, not from this
                            // frame.
                            cmdType = dataArrayList.get(0).getBlePayload().getCmdType();
                            if (isSend4203 && cmdType == 66) {
                                //已发送4203--重新建立ackFlag
                                isSend4203 = false;
                                newAckFlack(bleHeader.getMsgId(), bleHeader.getFrameTotal());
                            }
                            String[] ackFlag = pkgFlagMap.get(bleHeader.getMsgId());
                            // Flag arrays are padded. With frameTotal 10 (16 flags), seq 13 passes
                            // this check and gets its flag set, but the frameTotal check below
                            // keeps it out of the list.
                            if (bleHeader.getFrameSeq() >= ackFlag.length) {
                                //数据seq 超过了总的tol--拒绝处理
                                SobLog.d(TAG, "数据 seq大于tol --拒绝处理--" + ByteTools.byteArrToHex(blePayload.getDatas()));
                                return;
                            }

                            //已收到过该seq的分包--不再重复加入
                            boolean isDuplicate = "1".equals(ackFlag[bleHeader.getFrameSeq()]);
                            //进行ackFlag赋值
                            ackFlag[bleHeader.getFrameSeq()] = "1";

                            //只有包数大于或者等于当前的 seq的时候，才进行处理

                            int pkgSize = pkgSizeMap.get(bleHeader.getMsgId());
                            // The remaining count drops once for each frame that reaches this
                            // point, repeated seqs included.
                            pkgSize--;
                            pkgSizeMap.put(bleHeader.getMsgId(), pkgSize);
                            if (bleHeader.getFrameTotal() >= bleHeader.getFrameSeq()) {
                                //包数大于或者等于当前的 seq的时候，不能超过包数
                                Log.d(TAG, "distributeBleData--处理 分包数据");
                                //处理数据--加入队列--如果数组大小等于当前的seq--那么完成了--进行组包
                                boolean isSendedAnk = false;
                                // The frame with the last seq triggers an ack at once, so the peer
                                // gets the bitmap even while earlier seqs are still 0.
                                if (bleHeader.getFrameSeq() == bleHeader.getFrameTotal()) {
                                    //组包完成--发送ack
                                    isSendedAnk = true;
                                    SobLog.d(TAG, "distributeBleData--组包完成，进行消息处理 并进行ack回复");
                                    sendAck(cmdType, ackFlag, bleHeader.getMsgId());

                                }
                                // Repeated seqs are not appended, so the list size counts distinct
                                // seqs.
                                if (!isDuplicate) dataArrayList.add(bleData);
                                packageMap.put(bleHeader.getMsgId(), dataArrayList);
                                // The message is complete when seqs 0 to frameTotal are all held,
                                // e.g. 11 frames for frameTotal 10. If the last seq arrived
                                // earlier, the ack with the full bitmap is sent here.
                                if (dataArrayList.size() == bleHeader.getFrameTotal() + 1) {
                                    if (!isSendedAnk) {
                                        //接收方未成功发送ack时
                                        sendAck(cmdType, ackFlag, bleHeader.getMsgId());
                                    }
                                    // Frames may arrive in any order, so they are sorted by seq
                                    // before their payloads are joined into the first frame.
                                    Collections.sort(dataArrayList, new Comparator<BleData>() {
                                        @Override
                                        public int compare(BleData o1, BleData o2) {
                                            return o1.getHeader().getFrameSeq() - o2.getHeader().getFrameSeq();
                                        }
                                    });
                                    Log.d(TAG, "组包数据收取完成--dataArrayList--" + dataArrayList.size());
                                    BleData firstData = dataArrayList.get(0);
                                    BlePayload payLoad = firstData.getBlePayload();
                                    byte[] data = payLoad.getDatas();
                                    for (int i = 1; i < dataArrayList.size(); i++) {
                                        BlePayload nextPayload = dataArrayList.get(i).getBlePayload();
                                        data = ByteTools.addBytes(data, nextPayload.getDatas());
                                    }
                                    SobLog.d(TAG, "组包完成--" + data.length);
                                    payLoad.setDatas(data);
                                    firstData.setBlePayload(payLoad);
                                    if (payLoad.getCmdType() == 66) {
                                        // Without file info the joined payload stays in the first
                                        // frame and nothing is dispatched.
                                        if (FileManage.getInstance().getBleFileInfo() == null) {
                                            //无须再发消息--仅仅组包--
                                            return;
                                        } else {
                                            SobLog.d(TAG, "--文件-- 组包--已接收--" + payLoad.getDatas().length + "--总长度--" + FileManage.getInstance().getBleFileInfo().getFileSize());
                                            // If fewer bytes than the file size have arrived, the
                                            // peer gets the received length (byte 3, then four
                                            // little-endian bytes) and nothing is dispatched.
                                            // packageMap keeps the frames, and isSend4203 makes
                                            // the next frame rebuild the flags.
                                            if (payLoad.getDatas().length < FileManage.getInstance().getBleFileInfo().getFileSize()) {
                                                //未接收完成--再次发送--确认接收--对文件状态进行同步--4203
                                                Log.d(TAG, "还未接收完成--发送已接收数据");
                                                byte[] fileState = ByteTools.addBytes(ByteTools.int2Bytes(3, 1), ByteTools.little_intToByte(payLoad.getDatas().length, 4));
                                                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(66, bleHeader.getMsgId(), fileState);
                                                isSend4203 = true;
                                                return;
                                            }
                                        }
                                    }

                                    // While a strip width test runs, the payloads of successive
                                    // cmdType 127 messages are appended into stripWidthList.
                                    if (payLoad.getCmdType() == 127 && StripWidthTestManage.getInstance().getStripWidthTest() != null) {
                                        //处理狭缝读取方式

                                        if (stripWidthList == null) {
                                            stripWidthList = payLoad.getDatas();
                                        } else {
                                            stripWidthList = ByteTools.addBytes(stripWidthList, payLoad.getDatas());
                                        }
                                        LogFormatter.logFormatted(new StringBuilder("CMD_CUSTOM_DATA--stripWidthList--"), stripWidthList.length, TAG);
                                        // Dispatch is held back only while the total is below
                                        // getUpLenth and above the device memory, and the flags
                                        // are then rebuilt for further frames. Otherwise the
                                        // gathered bytes replace this payload and the buffer is
                                        // emptied.
                                        if (stripWidthList.length < StripWidthTestManage.getInstance().getStripWidthTest().getUpLenth()
                                                && stripWidthList.length > BtMsgReceiverHandler.getInstance().getBleDeviceInfo().getDeviceMemory()) {
                                            //返回消息--这一包数据需要给ack--
                                            Log.d(TAG, "CMD_CUSTOM_DATA还未接收完成--但已接收88组数据--重置ack-");
                                            //不往下发消息--手动重置ack--
                                            newAckFlack(bleHeader.getMsgId(), bleHeader.getFrameTotal());
                                            return;
                                        } else {
                                            Log.d(TAG, "CMD_CUSTOM_DATA已接收完一组数据");
                                            payLoad.setDatas(stripWidthList);
                                            stripWidthList = null;
                                        }
                                    }

                                    packageOver(firstData);
                                    return;
                                }
                            } else {
                                SobLog.d(TAG, "distributeBleData--msgId相同，但是cmdType不同--不做处理");
                            }
                        } else {
                            // For the first frame of a msgId, no ack or completion check runs
                            // here; those happen only in the branch above.
                            SobLog.d(TAG, "distributeBleData--第一次收到该msgId的分包");
                            ArrayList<BleData> dataArray = new ArrayList<>();
                            dataArray.add(bleData);
                            packageMap.put(bleHeader.getMsgId(), dataArray);
                            //第一次插入数据--
                            newAckFlack(bleHeader.getMsgId(), bleHeader.getFrameTotal());
                            String[] firstAckFlag = pkgFlagMap.get(bleHeader.getMsgId());
                            if (bleHeader.getFrameSeq() < firstAckFlag.length) {
                                // Index 0 is cleared so that it stays "1" only if seq 0 is the
                                // frame that arrived.
                                firstAckFlag[0] = "0";
                                firstAckFlag[bleHeader.getFrameSeq()] = "1";
                            }

                            // A cmdType 127 frame with data type 1 tells StripWidthTestManage that
                            // reception has started for this msgId.
                            if (blePayload.getCmdType() == 127) {
                                if (blePayload.getDataType() == 1) {
                                    //收到第一次的包
                                    StripWidthTestManage.getInstance().startReciverData(header.getMsgId());
                                }
                            }
                        }
                    }
                }
            };

            Looper.loop();
        }
    }

    /**
     * Remaining frame count per msgId, set to frameTotal + 1 by newAckFlack.
     */
    private HashMap<Integer, Integer> pkgSizeMap = new HashMap<>();//key 是msgid,value 是pkg包的大小


    /**
     * The frame is posted with msg.what set to the command type, and only the frame list is then
     * removed; the flag and count entries for that msgId stay.
     */
    private void packageOver(BleData bleData) {
        //组包完成
        Message msg = new Message();
        msg.what = bleData.getBlePayload().getCmdType();
        msg.obj = bleData;
        mDistributeHandler.sendMessage(msg);
        //组包完成--移除该组包
        packageMap.remove(bleData.getHeader().getMsgId());
    }
}
