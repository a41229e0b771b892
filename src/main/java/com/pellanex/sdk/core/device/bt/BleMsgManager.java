/*
 * Builds outgoing Bluetooth packets and sends them through one looper thread that owns every write
 * to the IBtMsgCallback. Text-sync methods cut strings into chunks, add a 9-byte port/time head
 * and send each chunk as command 75. The request and answer methods add the BleDataTool header, a
 * message id and a command byte. A payload that fits goes into msgList and is sent one packet per
 * handler turn. A larger one is cut into frames in msgSplitList, sent in one burst, and kept in
 * msgListMap by message id so MSG_RESEND can send again only the frames an ack bitmap marks as
 * missing. Until initSuccess sets btInitSuccess, only commands 79 and 96 pass the gate; everything
 * else is dropped silently.
 */
package com.pellanex.sdk.core.device.bt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.business.LogHelper;
import com.pellanex.sdk.TaggedLogger;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback;
import com.pellanex.sdk.core.device.bt.api.IOnBtInitStateListener;
import com.pellanex.sdk.core.device.bt.entity.BleFileDataAck;
import com.pellanex.sdk.core.device.bt.http.StripWidthTestManage;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.LogFormatter;
import com.pellanex.sdk.utils.BleDataTool;
import com.pellanex.sdk.utils.SobLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * @description：BleMsgManager 组装蓝牙消息
 */
public class BleMsgManager {
    public static boolean FEATURE_IS_SYNC_TEXT;

    /**
     * Command used by the init retry loop and by getDeviceInit. When it is set to 96, the init
     * payload changes; 79 and 96 are the only commands allowed before btInitSuccess.
     */
    public static int sBaseCmdAppDeviceAuth = 79;
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile BleMsgManager sInstance;

    /**
     * Receives every outgoing packet. While it is null, MSG_SEND and the burst loop drop packets
     * without any error.
     */
    private IBtMsgCallback mIBtMsgCallback;
    private IOnBtInitStateListener mInitStateListener;
    //待发送的不分包消息队列
    private ArrayList<byte[]> msgList = new ArrayList<>();
    /**
     * Retry counter for MSG_SENDINIT, which sends while it is below 10. Starting from -1 this
     * gives 11 sends (values -1..9); after a reset to 0 it gives 10.
     */
    private int sendInitNum = -1;
    /**
     * Frames waiting for the next burst, guarded by their own monitor. MSG_CHECKSLPITSENDMSG
     * copies and empties the list in one step.
     */
    private ArrayList<byte[]> msgSplitList = new ArrayList<>();
    /**
     * Index of the group in msgSplitMap that is sent now. It moves forward only when an ack shows
     * no missing frames.
     */
    private int msgSendPage = 0;
    /**
     * Group index mapped to that group's frames. fillData fills it, or StripWidthTestManage
     * supplies the next batch.
     */
    private HashMap<Integer, ArrayList<byte[]>> msgSplitMap = new HashMap<>();
    /**
     * Group index mapped to the message id fillData gave that group. It is used to file the
     * group's frames in msgListMap.
     */
    private HashMap<Integer, Integer> splitIdMap = new HashMap<>();
    /**
     * Message id mapped to the frames last sent under that id. MSG_RESEND picks lost frames from
     * here by their position.
     */
    private HashMap<Integer, ArrayList<byte[]>> msgListMap = new HashMap<>();
    /**
     * True from queuing a burst until the burst loop ends. While it is set, MSG_RESEND drops
     * incoming acks.
     */
    private boolean isSplitSend = false;
    /**
     * Defaults to 498. Single packets must be shorter than msgMtu - 6, and split frames carry
     * msgMtu - 9 or msgMtu - 8 payload bytes.
     */
    private int msgMtu = 515 - 17;
    /**
     * Shared 16-bit message id. addMsgId and sendRequestMsgNoEncryption2 both advance it, wrapping
     * 65535 to 0.
     */
    private int msgId = 0;
    /**
     * What-codes handled by mSendMsgHandle; every case runs on MsgLooperThread, never on the
     * caller's thread.
     */
    private final int MSG_SEND = 101;//直接发送msg
    private final int MSG_CHECKSENDMSG = 102;//检测直接发送数据队列
    private final int MSG_CHECKSLPITSENDMSG = 105;//拆包队列发送
    /**
     * Armed 5 s ahead by each burst and re-armed by the next one. When it fires it only logs.
     */
    private final int MSG_SENDSPLIT_TIMEOUT = 106;//拆包队列发送超时
    private final int MSG_SENDINIT = 107;//发送设备初始化
    private final int MSG_RESEND = 108;//重发丢失的分包
    /**
     * Posted 6 s after getDeviceInit. If nothing cancels it first, it reports onFail.
     */
    private final int INIT_TIMEOUT = 109;
    private MsgLooperThread msgLooperThread;
    //每包发送间隔（ms）
    private int msgInterval = 6;
    /**
     * Static chunk length in chars for text sync. It is recomputed once from the MTU of the first
     * caller and kept for the life of the process.
     */
    private static int textSplitNum = 48;
    private static boolean isTextSplitNumInited;
    /**
     * Send gate read by every send method. Only initSuccess sets it and only closeAllTask clears
     * it.
     */
    public boolean btInitSuccess = false;

    public int getMsgMtu() {
        LogFormatter.logFormatted(new StringBuilder("BleMsgManager getMsgMtu---"), msgMtu, TAG);
        return BleMsgManager.this.msgMtu;
    }

    /**
     * Runs once per process. With the default MTU of 498 it gives (498 - 24) / 3 = 158 chars,
     * keeping a chunk within the budget at up to three bytes per char. A later setMsgMtu does not
     * change the result.
     */
    public synchronized void initTextSplitNum() {
        if (!isTextSplitNumInited) {
            BleMsgManager.isTextSplitNumInited = true;
            textSplitNum = (getMsgMtu() - 24) / 3;

            LogFormatter.logFormatted(new StringBuilder("initTextSplitNum Mtu is ").append(getMsgMtu()).append("textSplitNum is "), textSplitNum, TAG);
        }
    }

    /**
     * Its run method creates the Looper and assigns mSendMsgHandle on the new thread, so
     * mSendMsgHandle stays null until run has executed.
     */
    public class MsgLooperThread extends Thread {
        private MsgLooperThread() {
        }

        @Override
        public void run() {
            // The no-argument Handler binds to the current thread's Looper, so prepare must come
            // before it.
            Looper.prepare();
            mSendMsgHandle = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        // Final step of the single-packet path: hands one finished packet to the
                        // callback.
                        case MSG_SEND:
                            byte[] res = (byte[]) msg.obj;
                            if (res != null) {
                                SobLog.d(TAG, "MSG_SEND---" + ByteTools.byteArrToHex(res));
                                if (mIBtMsgCallback != null) {
                                    mIBtMsgCallback.toSend(res);
                                }
                            }

                            break;
                        // Takes the head of msgList and posts MSG_SEND for it. Because the handler
                        // queue is FIFO, the send runs before the next check, so packets go out
                        // one per turn and keep their order.
                        case MSG_CHECKSENDMSG:
                            synchronized (msgList) {
                                if (msgList.size() > 0) {
                                    Message message = new Message();
                                    message.what = MSG_SEND;
                                    message.obj = msgList.get(0);
                                    mSendMsgHandle.sendMessage(message);
                                    msgList.remove(0);
                                }
                            }
                            SobLog.d(TAG, "MSG_CHECKSENDMSG---" + msgList.size());
                            // Reposts itself while packets remain. The removeMessages first keeps
                            // at most one pending check, however many senders triggered one.
                            if (msgList.size() > 0) {
                                mSendMsgHandle.removeMessages(MSG_CHECKSENDMSG);
                                mSendMsgHandle.sendEmptyMessage(MSG_CHECKSENDMSG);
                            } else {
                                mSendMsgHandle.removeMessages(MSG_CHECKSENDMSG);
                            }
                            break;
                        // Arms the timeout, then copies and clears msgSplitList under its lock.
                        // Producers can keep adding frames while this batch is written outside the
                        // lock; those frames wait for the next trigger.
                        case MSG_CHECKSLPITSENDMSG:
                            mSendMsgHandle.removeMessages(MSG_SENDSPLIT_TIMEOUT);
                            mSendMsgHandle.sendEmptyMessageDelayed(MSG_SENDSPLIT_TIMEOUT, 5000);
                            int msgSendSize = -1;
                            ArrayList<byte[]> sendBatch;
                            synchronized (msgSplitList) {
                                sendBatch = new ArrayList<>(msgSplitList);
                                msgSplitList.clear();
                            }
                            SobLog.i(TAG, "msgInterval---" + msgInterval + "--size--" + sendBatch.size());
                            if (sendBatch.size() > 0) {
                                // i starts at -1 and is raised at the top, so it covers 0..size-1.
                                // The check below holds for every index, so the thread sleeps
                                // msgInterval after each frame, including the last.
                                for (int i = -1; i < sendBatch.size() - 1; ) {
                                    i++;
                                    if (mIBtMsgCallback != null) {
                                        mIBtMsgCallback.toSend(sendBatch.get(i));
                                    }
                                    if (i < sendBatch.size()) {
                                        try {
                                            Thread.sleep(msgInterval);
                                        } catch (InterruptedException e) {
                                            throw new RuntimeException(e);
                                        }
                                    }
                                    msgSendSize = i;
                                }
                                // Reopens MSG_RESEND for acks that arrive after this burst.
                                isSplitSend = false;
                                SobLog.d(TAG, "msgSendSize---" + (msgSendSize + 1));
                            }
                            break;
                        case MSG_SENDSPLIT_TIMEOUT:
                            SobLog.d(TAG, "MSG_SENDSPLIT_TIMEOUT");
                            break;
                        case MSG_SENDINIT:
                            SobLog.d(TAG, "---MSG_SENDINIT---" + btInitSuccess);
                            // Resends the auth command every 1 s until initSuccess removes this
                            // message or the counter reaches 10.
                            if (sendInitNum < 10) {
                                sendInitNum = sendInitNum + 1;

                                // Same command; only the two-byte payload differs when the command
                                // is 96.
                                if (sBaseCmdAppDeviceAuth == 96) {
                                    sendRequestMsgNoEncryption(sBaseCmdAppDeviceAuth, ByteTools.hexToByteArr("0100"));
                                } else {
                                    sendRequestMsgNoEncryption(sBaseCmdAppDeviceAuth, ByteTools.hexToByteArr("0000"));
                                }
                                mSendMsgHandle.removeMessages(MSG_SENDINIT);
                                mSendMsgHandle.sendEmptyMessageDelayed(MSG_SENDINIT, 1000);
                            } else {
                                if (mInitStateListener != null) {
                                    mInitStateListener.onFail();
                                }
                                SobLog.d(TAG, "---init fail---");
                                mSendMsgHandle.removeMessages(MSG_SENDINIT);
                                sendInitNum = 0;
                            }
                            break;
                        case MSG_RESEND:

                            // Acks that arrive during a burst are dropped, not kept for later; the
                            // next ack for the same id is what triggers the resend.
                            if (isSplitSend) {
                                //当前有分包数据队列在发送，先不做处理
                                break;
                            }
                            int resendMsgId = msg.arg1;
                            int resendSize = 0;
                            // Only the ack object's flag strings are read. The list passed to
                            // resendMsg is used only in its log line.
                            BleFileDataAck resendFileDataAck = (BleFileDataAck) msg.obj;
                            ArrayList<String> resendMsgList = resendFileDataAck.getAckFlag();
                            // Ids that never had a recorded split send, or whose record was
                            // already removed, are ignored.
                            if (!msgListMap.containsKey(resendMsgId)) {
                                LogHelper.logWithIndex("resendMsg----没有找到该msgId的数据记录-", resendMsgId, TAG);
                                break;
                            }
                            ArrayList<byte[]> resendListpre = new ArrayList<>();
                            ArrayList<byte[]> resendList = msgListMap.get(resendMsgId);
                            SobLog.d(TAG, "resendMsg---resendMsgList---");
                            // Each flag string covers eight frames, and a '0' digit marks a lost
                            // frame at i * 8 + j. For example, "11011111" in string 0 resends
                            // frame 2. Positions past the stored frames are skipped, and a
                            // character that is not a digit throws NumberFormatException.
                            for (int i = 0; i < resendMsgList.size(); i++) {
                                char[] componentchar = resendMsgList.get(i).toCharArray();
                                for (int j = 0; j < componentchar.length; j++) {
                                    if (Integer.parseInt("" + componentchar[j]) == 0) {
                                        //有丢包
                                        int resendIndex = i * 8 + j;
                                        if (resendList != null && resendIndex < resendList.size()) {
                                            Log.d(TAG, "resendMsg---index---" + resendIndex);
                                            resendListpre.add(resendList.get(resendIndex));
                                            resendSize++;
                                        }
                                    }
                                }
                            }
                            Log.d(TAG, "resendMsg---resendMsgList---" + resendList.size());

                            // Lost frames are sent again as a new burst. msgSendPage stays put, so
                            // the group stays current until an ack with no zeros arrives.
                            if (resendSize > 0) {
                                isSplitSend = true;
                                synchronized (msgSplitList) {
                                    msgSplitList.addAll(resendListpre);
                                }
                                mSendMsgHandle.removeMessages(MSG_CHECKSLPITSENDMSG);
                                mSendMsgHandle.sendEmptyMessage(MSG_CHECKSLPITSENDMSG);
                            } else {
                                //直接ack
                                SobLog.d(TAG, "resendMsg---无需重发--" + msgSendPage);
                                sendAckrsp(resendFileDataAck, resendMsgId);
                                try {
                                    Thread.sleep(3);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }
                                msgSendPage++;
                                // The next group's frames are queued and filed under that group's
                                // id for later resends. While a file transfer runs, they wait in
                                // msgSplitList without a burst.
                                if (msgSplitMap.containsKey(msgSendPage)) {
                                    //继续发包
                                    Log.d(TAG, "resendMsg---无需重发--" + 111);
                                    synchronized (msgSplitList) {
                                        msgSplitList.addAll(msgSplitMap.get(msgSendPage));
                                    }
                                    msgListMap.put(splitIdMap.get(msgSendPage), msgSplitMap.get(msgSendPage));
                                    if (msgSplitList.size() != 0) {
                                        if (!FileManage.getInstance().isSendFile()) {
                                            isSplitSend = true;
                                            mSendMsgHandle.removeMessages(MSG_CHECKSLPITSENDMSG);
                                            mSendMsgHandle.sendEmptyMessage(MSG_CHECKSLPITSENDMSG);
                                        } else {
                                            break;
                                        }
                                    }
                                } else {
                                    if (StripWidthTestManage.getInstance().isStripWidthTestStart) {
                                        HashMap<Integer, ArrayList<byte[]>> msgSplitNextMap = StripWidthTestManage.getInstance().getMsgSplitNextMap();
                                        Log.i(TAG, "resendMsg---无需重发--msgSplitNextMap--" + msgSplitNextMap.size());
                                        if (msgSplitNextMap.size() > 0) {
                                            msgSendPage = 0;
                                            msgSplitMap.clear();
                                            msgSplitMap.putAll(msgSplitNextMap);
                                            msgSplitNextMap.clear();
                                            dosendMsg(StripWidthTestManage.getInstance().getNextId());
                                            StripWidthTestManage.getInstance().readyNext();
                                        } else {
                                            StripWidthTestManage.getInstance().next();
                                        }
                                    }
                                    msgListMap.remove(resendMsgId);
                                }
                            }
                            break;
                        // Cancelled only by sendInit; getDeviceInit re-arms it each time.
                        case INIT_TIMEOUT:
                            SobLog.d(TAG, "---INIT_TIMEOUT---");
                            if (mInitStateListener != null) {
                                mInitStateListener.onFail();
                            }
                            break;
                    }
                }
            };
            // Blocks for the life of the thread, dispatching every message above.
            Looper.loop();
        }
    }

    private static String TAG = "BleMsgManager";

    /**
     * Lazy singleton with double-checked locking. The constructor is public, so separate
     * instances, each with its own thread, are still possible.
     */
    public static BleMsgManager getInstance() {
        if (sInstance == null) {
            synchronized (BleMsgManager.class) {
                if (sInstance == null) {
                    sInstance = new BleMsgManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * In a fresh object msgLooperThread is always null here, so each construction starts a new
     * looper thread.
     */
    public BleMsgManager() {
        SobLog.d(TAG, "-----BleMsgManager---creat--" + msgLooperThread);
        if (msgLooperThread == null) {
            msgLooperThread = new MsgLooperThread();
            msgLooperThread.start();
        }
    }

    /**
     * Stores the packet sink and passes the same callback to FileManage. The thread check only
     * restarts a thread if none exists.
     */
    public void init(IBtMsgCallback iBtMsgCallback) {
        SobLog.d(TAG, "-----BleMsgManager---init--" + msgLooperThread);
        if (msgLooperThread == null) {
            msgLooperThread = new MsgLooperThread();
            msgLooperThread.start();
        }
        mIBtMsgCallback = iBtMsgCallback;
        FileManage.getInstance().init(iBtMsgCallback);
    }

    //设置数据包间隔
    public void setMsgInterval(int time) {
        msgInterval = time;
    }

    /**
     * Sends the text whole when it is at most textSplitNum chars. Otherwise it cuts it into
     * ceil(len / textSplitNum) chunks. With 158 and 400 chars that is 3 chunks: [0,158),
     * [158,316), [316,400). Each chunk replaces the caller's index and count with the chunk's
     * position and the total.
     */
    public synchronized void synchronizedMsgToDevice0(String textPreWith2, int errorCount, boolean isLastData, int sessionId, int index, int sentencesCount) {
        initTextSplitNum();
        if (!StarBurstSdk.getInstance().getEnableTextSync()) {
            return;
        }
        if (textPreWith2.length() <= textSplitNum) {
            synchronizedMsgToDevice0_2(textPreWith2, errorCount, isLastData, sessionId, index, sentencesCount);
        } else {
            int textSplitInt = textPreWith2.length() / textSplitNum;
            if ((textPreWith2.length() % textSplitNum) != 0) {
                textSplitInt = textSplitInt + 1;
            }

            for (int i = 0; i < textSplitInt; ) {
                String split = null;
                // Only the final partial chunk takes this branch: its end is startIndex plus the
                // remainder, which equals the text length.
                if (textPreWith2.length() % textSplitNum != 0 && i == (textSplitInt - 1)) {
                    int startIndex = (i * textSplitNum);
                    split = textPreWith2.substring(textSplitBoundary(textPreWith2, startIndex), startIndex + textPreWith2.length() % textSplitNum);
                } else {
                    split = textPreWith2.substring(textSplitBoundary(textPreWith2, i * textSplitNum), textSplitBoundary(textPreWith2, (i + 1) * textSplitNum));
                }
                i = i + 1;

                TaggedLogger.log("synchronizedMsgToDevice0--", split, TAG);
                // i was already raised, so i - 1 is this chunk's position. errorCount, isLastData
                // and sessionId repeat on every chunk.
                synchronizedMsgToDevice0_2(split, errorCount, isLastData, sessionId, i - 1, textSplitInt);
            }
        }
    }


    /**
     * Payload: 9-byte head for port 0, a zero byte, 2-byte LE sessionId, isLast flag, index byte,
     * count byte, 2-byte LE errorCount, 2-byte LE byte length, then the text in the platform
     * charset. Index and count keep only their low 8 bits.
     */
    public synchronized void synchronizedMsgToDevice0_2(String textPreWith2, int errorCount, boolean isLastData, int sessionId, int index, int sentencesCount) {
        SobLog.d(TAG, "enableCang--" + StarBurstSdk.getInstance().getEnableTextSync() + "--" + textPreWith2);
        if (!StarBurstSdk.getInstance().getEnableTextSync()) {
            return;
        }
        byte[] head = getHead(0);

        byte[] emptyBy = {0};
        byte[] seqBy = ByteTools.little_intToByte(sessionId, 2);
        byte[] isLastBy = {(byte) (isLastData ? 1 : 0)};
        byte[] indexBy = {(byte) (index & 0xff)};
        byte[] sentencesCountBy = {(byte) (sentencesCount & 0xff)};
        byte[] errorCountBy = ByteTools.little_intToByte(errorCount, 2);

        byte[] textPreWith2By = textPreWith2.getBytes();
        byte[] textPreWith2Size = ByteTools.little_intToByte(textPreWith2By.length, 2);

        sendRequestMsgNoEncryption(75, ByteTools.concatAll(head, emptyBy, seqBy, isLastBy, indexBy, sentencesCountBy, errorCountBy, textPreWith2Size, textPreWith2By));

    }

    /**
     * Hands the ack to the looper thread; all matching and resending happens in MSG_RESEND.
     */
    public void resendMsg(int resendMsgId, ArrayList<String> resendMsgList, BleFileDataAck resendFileDataAck) {
        SobLog.d(TAG, "resendMsg----" + resendMsgList.toString() + "--isSplitSend--" + isSplitSend + "--msgId--" + resendMsgId);
        Message message = new Message();
        message.obj = (BleFileDataAck) resendFileDataAck;
        message.arg1 = resendMsgId;
        message.what = MSG_RESEND;
        mSendMsgHandle.sendMessage(message);
    }

    /**
     * Unlike variants 0 and 3, the split starts at exactly textSplitNum chars, so a 158-char text
     * goes out as chunk 0 of 1 instead of with the caller's index and count.
     */
    public synchronized void synchronizedMsgToDevice1(boolean upgrade, String sentenceContent, boolean appendRet, int sessionId, int index, int sentencesCount) {
        initTextSplitNum();
        if (!StarBurstSdk.getInstance().getEnableTextSync()) {
            return;
        }
        // An empty sentence is still sent when appendRet is set. null is turned into "" so the
        // packet carries a zero-length text.
        if (TextUtils.isEmpty(sentenceContent) && !appendRet) {
            return;
        }
        if (sentenceContent == null) {
            sentenceContent = "";
        }

        if (sentenceContent.length() < textSplitNum) {
            synchronizedMsgToDevice1_2(upgrade, sentenceContent, appendRet, sessionId, index, sentencesCount);
        } else {
            int textSplitInt = sentenceContent.length() / textSplitNum;
            if ((sentenceContent.length() % textSplitNum) != 0) {
                textSplitInt = textSplitInt + 1;
            }

            for (int i = 0; i < textSplitInt; ) {
                String split = null;
                if (sentenceContent.length() % textSplitNum != 0 && i == (textSplitInt - 1)) {
                    int startIndex = (i * textSplitNum);
                    split = sentenceContent.substring(textSplitBoundary(sentenceContent, startIndex), startIndex + sentenceContent.length() % textSplitNum);
                } else {
                    split = sentenceContent.substring(textSplitBoundary(sentenceContent, i * textSplitNum), textSplitBoundary(sentenceContent, (i + 1) * textSplitNum));
                }
                i = i + 1;

                TaggedLogger.log("synchronizedMsgToDevice1--", split, TAG);
                synchronizedMsgToDevice1_2(upgrade, split, appendRet, sessionId, i - 1, textSplitInt);
            }
        }
    }

    /**
     * Payload after the port-1 head: one byte that is 0 when upgrade is true and 1 otherwise,
     * 2-byte LE sessionId, appendRet flag, index, count, a 2-byte length that is always zero,
     * 2-byte LE text length, then the text.
     */
    public synchronized void synchronizedMsgToDevice1_2(boolean upgrade, String sentenceContent, boolean appendRet, int sessionId, int index, int sentencesCount) {
        SobLog.d(TAG, "enableCang--" + StarBurstSdk.getInstance().getEnableTextSync() + "--" + sentenceContent);
        if (!StarBurstSdk.getInstance().getEnableTextSync()) {
            return;
        }
        byte[] head = getHead(1);

        byte[] replaceByte = {(byte) (upgrade ? 0 : 1)};
        byte[] seqBy = ByteTools.little_intToByte(sessionId, 2);
        byte[] appendRetBy = {(byte) (appendRet ? 1 : 0)};
        byte[] indexBy = {(byte) (index & 0xff)};
        byte[] sentencesCountBy = {(byte) (sentencesCount & 0xff)};
        byte[] replaceLen = ByteTools.little_intToByte(0, 2);

        byte[] textByte = sentenceContent.getBytes();
        byte[] textByteSize = ByteTools.little_intToByte(textByte.length, 2);

        sendRequestMsgNoEncryption(75, ByteTools.concatAll(head, replaceByte, seqBy, appendRetBy, indexBy, sentencesCountBy, replaceLen, textByteSize, textByte));
    }

    /**
     * Here the upgrade flag, not appendRet, lets an empty or null sentence through as a
     * zero-length packet.
     */
    public synchronized void synchronizedMsgToDevice2(int resultType, int idx, int segmentId, boolean upgrade, int index, int sentencesCount, String sentenceContent) {
        initTextSplitNum();
        if (!StarBurstSdk.getInstance().getEnableTextSync()) {
            return;
        }
        if (TextUtils.isEmpty(sentenceContent) && !upgrade) {
            return;
        }
        if (sentenceContent == null) {
            sentenceContent = "";
        }

        if (sentenceContent.length() < textSplitNum) {
            synchronizedMsgToDevice2_2(resultType, idx, segmentId, upgrade, index, sentencesCount, sentenceContent);
        } else {
            int textSplitInt = sentenceContent.length() / textSplitNum;
            if ((sentenceContent.length() % textSplitNum) != 0) {
                textSplitInt = textSplitInt + 1;
            }

            for (int i = 0; i < textSplitInt; ) {
                String split = null;
                if (sentenceContent.length() % textSplitNum != 0 && i == (textSplitInt - 1)) {
                    int startIndex = (i * textSplitNum);
                    split = sentenceContent.substring(textSplitBoundary(sentenceContent, startIndex), startIndex + sentenceContent.length() % textSplitNum);
                } else {
                    split = sentenceContent.substring(textSplitBoundary(sentenceContent, i * textSplitNum), textSplitBoundary(sentenceContent, (i + 1) * textSplitNum));
                }
                i = i + 1;

                TaggedLogger.log("synchronizedMsgToDevice2--", split, TAG);
                synchronizedMsgToDevice2_2(resultType, idx, segmentId, upgrade, i - 1, textSplitInt, split);
            }
        }
    }


    /**
     * Payload after the port-2 head: resultType low byte, 2-byte LE segmentId, upgrade flag,
     * index, count, 2-byte LE idx, 2-byte LE byte length, then the text bytes.
     */
    private synchronized void synchronizedMsgToDevice2_2(int resultType, int idx, int segmentId, boolean upgrade, int index, int sentencesCount, String sentenceContent) {
        SobLog.d(TAG, "enableCang--" + StarBurstSdk.getInstance().getEnableTextSync() + "--" + sentenceContent);
        if (!StarBurstSdk.getInstance().getEnableTextSync()) {
            return;
        }
        byte[] head = getHead(2);

        byte[] resultTypeBy = {(byte) (resultType & 0xff)};
        byte[] segmentIdBy = ByteTools.little_intToByte(segmentId, 2);
        byte[] upgradeBy = {(byte) (upgrade ? 1 : 0)};
        byte[] indexBy = {(byte) (index & 0xff)};
        byte[] sentencesCountBy = {(byte) (sentencesCount & 0xff)};
        byte[] idxBy = ByteTools.little_intToByte(idx, 2);
        byte[] sentenceContentSize = ByteTools.little_intToByte(sentenceContent.getBytes().length, 2);
        byte[] sentenceContentBy = sentenceContent.getBytes();

        sendRequestMsgNoEncryption(75, ByteTools.concatAll(head, resultTypeBy, segmentIdBy, upgradeBy, indexBy, sentencesCountBy, idxBy, sentenceContentSize, sentenceContentBy));
    }

    /**
     * Same chunking rule as synchronizedMsgToDevice0, including the <= threshold, but every chunk
     * is built for port 3.
     */
    public synchronized void synchronizedMsgToDevice3(String textPreWith2, int errorCount, boolean isLastData, int sessionId, int index, int sentencesCount) {
        initTextSplitNum();
        if (!StarBurstSdk.getInstance().getEnableTextSync()) {
            return;
        }
        if (textPreWith2.length() <= textSplitNum) {
            synchronizedMsgToDevice3_2(textPreWith2, errorCount, isLastData, sessionId, index, sentencesCount);
            SobLog.d(TAG, "synchronizedMsgToDevice3--" + textPreWith2);
        } else {
            int textSplitInt = textPreWith2.length() / textSplitNum;
            if ((textPreWith2.length() % textSplitNum) != 0) {
                textSplitInt = textSplitInt + 1;
            }

            for (int i = 0; i < textSplitInt; ) {
                String split = null;
                if (textPreWith2.length() % textSplitNum != 0 && i == (textSplitInt - 1)) {
                    int startIndex = (i * textSplitNum);
                    split = textPreWith2.substring(textSplitBoundary(textPreWith2, startIndex), startIndex + textPreWith2.length() % textSplitNum);
                } else {
                    split = textPreWith2.substring(textSplitBoundary(textPreWith2, i * textSplitNum), textSplitBoundary(textPreWith2, (i + 1) * textSplitNum));
                }
                i = i + 1;

                TaggedLogger.log("synchronizedMsgToDevice3--", split, TAG);
                synchronizedMsgToDevice3_2(split, errorCount, isLastData, sessionId, i - 1, textSplitInt);
            }
        }
    }

    /**
     * Same field layout as synchronizedMsgToDevice0_2; only the head's port byte, 3, differs.
     */
    public synchronized void synchronizedMsgToDevice3_2(String textPreWith2, int errorCount, boolean isLastData, int sessionId, int index, int sentencesCount) {
        SobLog.d(TAG, "enableCang--" + StarBurstSdk.getInstance().getEnableTextSync() + "--" + textPreWith2);
        if (!StarBurstSdk.getInstance().getEnableTextSync()) {
            return;
        }
        byte[] head = getHead(3);

        byte[] emptyBy = {0};
        byte[] seqBy = ByteTools.little_intToByte(sessionId, 2);
        byte[] isLastBy = {(byte) (isLastData ? 1 : 0)};
        byte[] indexBy = {(byte) (index & 0xff)};
        byte[] sentencesCountBy = {(byte) (sentencesCount & 0xff)};
        byte[] errorCountBy = ByteTools.little_intToByte(errorCount, 2);

        byte[] textPreWith2By = textPreWith2.getBytes();
        byte[] textPreWith2Size = ByteTools.little_intToByte(textPreWith2By.length, 2);

        sendRequestMsgNoEncryption(75, ByteTools.concatAll(head, emptyBy, seqBy, isLastBy, indexBy, sentencesCountBy, errorCountBy, textPreWith2Size, textPreWith2By));

    }

    /**
     * Used on both ends of a chunk so that a chunk never holds half of a pair. In "a😀b", index 2
     * falls between the two halves of the emoji and becomes 1. Indexes of 0 or at or past the end
     * come back unchanged.
     */
    private static int textSplitBoundary(String text, int index) {
        // Moves a boundary that falls inside a surrogate pair back to the start of the pair.
        if (index > 0 && index < text.length() && Character.isSurrogatePair(text.charAt(index - 1), text.charAt(index))) {
            return index - 1;
        }
        return index;
    }

    /**
     * 9 bytes: 0, the port's low byte, 0, then two-digit year, month, day, hour, minute and second
     * from the NTP-adjusted clock. Each is formatted in the default time zone and stored as one
     * byte.
     */
    private byte[] getHead(int portVal) {
        byte[] head = new byte[]{0, (byte) (portVal & 0xff), 0};
        String[] nowStr = new SimpleDateFormat("yy-MM-dd-HH-mm-ss").format(NtpTimeSync.getAdjustedTime()).split("-");
        byte[] nowByte = new byte[]{(byte) (Integer.parseInt(nowStr[0]) & 0xff), (byte) (Integer.parseInt(nowStr[1]) & 0xff), (byte) (Integer.parseInt(nowStr[2]) & 0xff),
                (byte) (Integer.parseInt(nowStr[3]) & 0xff), (byte) (Integer.parseInt(nowStr[4]) & 0xff), (byte) (Integer.parseInt(nowStr[5]) & 0xff)
        };
        return ByteTools.concatAll(head, nowByte);
    }

    /**
     * 消息 透传，无需加密
     */
    public void sendAnswerMsgNoEncryption(int cmdType, int msgId, byte[] msg) {
        // Only commands 79 and 96 pass before init; any other command returns here without logging
        // or queuing.
        if (cmdType == 79 || cmdType == 96 || btInitSuccess) {

        } else {
            return;
        }
        LogFormatter.logFormatted(new StringBuilder("sendAnswerMsgNoEncryption--cmdType-222--").append(ByteTools.byteArrToHex(ByteTools.int2Bytes(cmdType, 1))).append("--msg--"), msg.length, TAG);

        // Fits in one packet (under 492 bytes at MTU 498). The header takes the caller's msgId as
        // given, and cmdType -1 leaves out the command byte.
        if (msg.length < msgMtu - 6) {
            byte[] msgHeader = ByteTools.hexToByteArr(BleDataTool.getMsgHeader(msgId, false, false).toString());
            msg = ByteTools.addBytes(cmdType != -1 ? ByteTools.addBytes(msgHeader, ByteTools.little_intToByte(cmdType, 1)) : msgHeader, msg);
            // Acks skip the queue and are written at once on the calling thread; sendAckrsp calls
            // this from the looper thread inside MSG_RESEND.
            if (cmdType == 0xff) {
                SobLog.d(TAG, "ack--send--" + ByteTools.byteArrToHex(msg));
                if (mIBtMsgCallback != null) {
                    mIBtMsgCallback.toSend(msg);
                }
            } else {
                SobLog.d(TAG, "sendAnswerMsgNoEncryption--无需分包--send--" + (msg.length > 100 ? msg.length : ByteTools.byteArrToHex(msg)));
                synchronized (msgList) {
                    msgList.add(msg);
                }
                SobLog.d(TAG, "msgList---" + msgList.size() + "--mFileTransmissionState--" + FileManage.getInstance().isSendFile());
                if (msgList.size() != 0) {
                    mSendMsgHandle.removeMessages(MSG_CHECKSENDMSG);
                    mSendMsgHandle.sendEmptyMessage(MSG_CHECKSENDMSG);
                }
            }
        } else {
            //分包
            int dataLenSum = msg.length;
            int msgDeviceLen = msgMtu - 8;//前缀
            int msgLen = msgMtu - 9;//前缀+1(标题字段cmd)
            int dataLen = dataLenSum - msgLen;
            int msgnum = dataLen / msgDeviceLen;
            int frameTotal = msgnum + 1;
            if (dataLen % msgDeviceLen != 0) {
                frameTotal = msgnum + 2;
            }
            SobLog.d(TAG, "frameTotal---" + frameTotal);
            byte[] msgTitle = ByteTools.hexToByteArr(BleDataTool.getMsgHeader(msgId, false, true).toString());

            ArrayList<byte[]> resendList = new ArrayList<>();
            int currentLen = 0;
            int lenInfo = 0;
            for (int i = 0; i < frameTotal; ) {
                // Each frame header is the split-form message header, then the last frame index
                // (frameTotal - 1), then this frame's index, each in one byte.
                byte[] splitMsgHeader = ByteTools.addBytes(msgTitle, ByteTools.int2Bytes(frameTotal - 1, 1));
                splitMsgHeader = ByteTools.addBytes(splitMsgHeader, ByteTools.int2Bytes(i, 1));
                byte[] splitMsgData = new byte[msgDeviceLen];
                if (i == 0) {
                    splitMsgData = new byte[msgLen];
                    if (cmdType != -1) {
                        splitMsgHeader = ByteTools.addBytes(splitMsgHeader, ByteTools.int2Bytes(cmdType, 1));
                    }
                }
                if (dataLen % msgDeviceLen != 0 && i == (frameTotal - 1)) {
                    splitMsgData = new byte[dataLen % msgDeviceLen];
                }
                System.arraycopy(msg, currentLen, splitMsgData, lenInfo, splitMsgData.length);
                currentLen = currentLen + splitMsgData.length;
                splitMsgData = ByteTools.addBytes(splitMsgHeader, splitMsgData);
                SobLog.d(TAG, "splitMsgData----" + splitMsgData.length);
                resendList.add(splitMsgData);
                synchronized (msgSplitList) {
                    msgSplitList.add(splitMsgData);
                }

                i++;
            }
            // Keeps this send's frames so a later ack bitmap can resend single frames by position.
            msgListMap.put(msgId, resendList);
            SobLog.d(TAG, "msgSplitList---" + msgSplitList.size() + "--mFileTransmissionState--" + FileManage.getInstance().isSendFile());
            // During a file transfer no burst starts; the frames stay in msgSplitList until a
            // later MSG_CHECKSLPITSENDMSG drains them.
            if (msgSplitList.size() != 0) {
                if (!FileManage.getInstance().isSendFile()) {
                    isSplitSend = true;
                    mSendMsgHandle.removeMessages(MSG_CHECKSLPITSENDMSG);
                    mSendMsgHandle.sendEmptyMessage(MSG_CHECKSLPITSENDMSG);
                }
            }
        }
    }

    /**
     * 消息 透传，无需加密
     */
    public void sendRequestMsgNoEncryption(int cmdType, int subcmd, byte[] msg) {
        if (cmdType == 79 || cmdType == 96 || btInitSuccess) {

        } else {
            return;
        }
        SobLog.d(TAG, "sendRequestMsgNoEncryption--with datatype---cmdType-222--" + ByteTools.byteArrToHex(ByteTools.int2Bytes(cmdType, 1)) + "--msg--" + msg.length);

        StringBuffer finalString = new StringBuffer();
        finalString.append(ByteTools.byteArrToHex(ByteTools.little_intToByte(subcmd, 1)));
        finalString.append(ByteTools.byteArrToHex(msg));
        msg = ByteTools.hexToByteArr(finalString.toString());
        sendRequestMsgNoEncryption(cmdType, msg);
    }

    /**
     * 消息 透传，无需加密
     */
    public synchronized void sendRequestMsgNoEncryption(int cmdType, byte[] msg) {
        SobLog.d(TAG , "sendRequestMsgNoEncryption--btInitState--" + btInitSuccess);
        if (cmdType == 79 || cmdType == 96 || btInitSuccess) {

        } else {
            return;
        }

        msgId = addMsgId();
        LogFormatter.logFormatted(new StringBuilder("sendRequestMsgNoEncryption--cmdType-222--").append(ByteTools.byteArrToHex(ByteTools.int2Bytes(cmdType, 1))).append("--msg--"), msg.length, TAG);
        if (msg.length < msgMtu - 6) {
            // Header, command byte and payload are joined as hex and decoded back into one packet.
            byte[] packet = ByteTools.hexToByteArr(BleDataTool.getMsgHeader(msgId, false, false).toString() + ByteTools.byteArrToHex(ByteTools.little_intToByte(cmdType, 1)) + ByteTools.byteArrToHex(msg));
            SobLog.d(TAG, "sendRequestMsgNoEncryption--无需分包--send--" + (packet.length > 100 ? packet.length : ByteTools.byteArrToHex(packet)));

            synchronized (msgList) {
                msgList.add(packet);
            }
            SobLog.d(TAG, "msgList---" + msgList.size() + "--mFileTransmissionState--" + FileManage.getInstance().isSendFile());
            if (msgList.size() != 0) {
                mSendMsgHandle.removeMessages(MSG_CHECKSENDMSG);
                mSendMsgHandle.sendEmptyMessage(MSG_CHECKSENDMSG);
            }
            if (cmdType == 0x7f && msg[0] == 0) {
                byte secondByte = msg[1];
            }
        } else {
            //分包
            LogFormatter.logFormatted(new StringBuilder("--split send--"), msg.length, TAG);
            int dataLenSum = msg.length;
            int msgDeviceLen = msgMtu - 8;//前缀
            int msgLen = msgMtu - 9;//前缀+1(标题字段cmd)
            int dataLen = dataLenSum - msgLen;
            int msgnum = dataLen / msgDeviceLen;
            int frameTotal = msgnum + 1;
            if (dataLen % msgDeviceLen != 0) {
                frameTotal = msgnum + 2;
            }
            LogHelper.logWithIndex("frameTotal---", frameTotal, TAG);
            byte[] msgTitle = ByteTools.hexToByteArr(BleDataTool.getMsgHeader(msgId, false, true).toString());
            ArrayList<byte[]> resendList = new ArrayList<>();
            int currentLen = 0;
            int lenInfo = 0;
            for (int i = 0; i < frameTotal; ) {
                byte[] splitMsgHeader = ByteTools.addBytes(msgTitle, ByteTools.int2Bytes(frameTotal - 1, 1));
                splitMsgHeader = ByteTools.addBytes(splitMsgHeader, ByteTools.int2Bytes(i, 1));
                byte[] splitMsgData = new byte[msgDeviceLen];
                if (i == 0) {
                    splitMsgData = new byte[msgLen];
                    splitMsgHeader = ByteTools.addBytes(splitMsgHeader, ByteTools.int2Bytes(cmdType, 1));
                }
                if (dataLen % msgDeviceLen != 0 && i == (frameTotal - 1)) {
                    splitMsgData = new byte[dataLen % msgDeviceLen];
                }
                System.arraycopy(msg, currentLen, splitMsgData, lenInfo, splitMsgData.length);
                currentLen = currentLen + splitMsgData.length;
                splitMsgData = ByteTools.addBytes(splitMsgHeader, splitMsgData);
                SobLog.d(TAG, "splitMsgData----len-" + splitMsgData.length);
                resendList.add(splitMsgData);
                synchronized (msgSplitList) {
                    msgSplitList.add(splitMsgData);
                }
                i++;
            }
            msgListMap.put(msgId, resendList);
            SobLog.d(TAG, "msgSplitList---" + msgSplitList.size() + "--mFileTransmissionState--" + FileManage.getInstance().isSendFile());
            if (msgSplitList.size() != 0) {
                if (!FileManage.getInstance().isSendFile()) {
                    isSplitSend = true;
                    mSendMsgHandle.removeMessages(MSG_CHECKSLPITSENDMSG);
                    mSendMsgHandle.sendEmptyMessage(MSG_CHECKSLPITSENDMSG);
                }
            }
        }
    }

    /**
     * Short payloads queue as single packets. Long ones are grouped by fillData and sent one group
     * at a time, each later group only after MSG_RESEND sees a full ack for the one before.
     */
    public synchronized void sendRequestMsgNoEncryption2(int cmdType, byte[] msg) {
        if (cmdType == 79 || cmdType == 96 || btInitSuccess) {

        } else {
            return;
        }

        // Advances the id inline with the same 65535-to-0 wrap as addMsgId.
        if (++msgId > 65535) {
            msgId = 0;
        }
        LogFormatter.logFormatted(new StringBuilder("sendRequestMsgNoEncryption--cmdType-222--").append(ByteTools.byteArrToHex(ByteTools.int2Bytes(cmdType, 1))).append("--msg--"), msg.length, TAG);
        if (msg.length < msgMtu - 6) {
            msg = ByteTools.hexToByteArr(BleDataTool.getMsgHeader(msgId, false, false).toString() + ByteTools.byteArrToHex(ByteTools.little_intToByte(cmdType, 1)) + ByteTools.byteArrToHex(msg));
            SobLog.d(TAG, "sendRequestMsgNoEncryption--无需分包--send--" + (msg.length > 100 ? msg.length : ByteTools.byteArrToHex(msg)));

            synchronized (msgList) {
                msgList.add(msg);
            }
            SobLog.d(TAG, "msgList---" + msgList.size() + "--mFileTransmissionState--" + FileManage.getInstance().isSendFile());
            if (msgList.size() != 0) {
                mSendMsgHandle.removeMessages(MSG_CHECKSENDMSG);
                mSendMsgHandle.sendEmptyMessage(MSG_CHECKSENDMSG);
            }
        } else {
            // Starting a new grouped send discards any groups still pending from an earlier one.
            msgSplitMap.clear();
            splitIdMap.clear();
            msgSendPage = 0;
            fillData(msg, cmdType, msgSplitMap);
            int id = msgId;
            // fillData has just stored group 0's id, so this normally replaces the id drawn above.
            if (splitIdMap.containsKey(msgSendPage)) {
                id = splitIdMap.get(msgSendPage);
            }
            dosendMsg(id);
        }
    }

    /**
     * Appends the current page's frames and files them under id for resends. Unlike the other
     * triggers, it posts the burst without removing an already pending one.
     */
    private void dosendMsg(int id) {
        synchronized (msgSplitList) {
            msgSplitList.addAll(msgSplitMap.get(msgSendPage));
        }
        msgListMap.put(id, msgSplitMap.get(msgSendPage));
        if (msgSplitList.size() != 0) {
            if (!FileManage.getInstance().isSendFile()) {
                isSplitSend = true;
                SobLog.d(TAG, "fram-msgSplitList-222-" + msgSplitList.size());
                mSendMsgHandle.sendEmptyMessage(MSG_CHECKSLPITSENDMSG);
            }
        }
    }

    /**
     * Cuts msg into groups of at most the device-memory size, each with its own new id and a
     * leading command byte. Each group is then cut into frames of msgMtu - 8 payload bytes. At MTU
     * 498 with a memory of 1000, a 2500-byte msg gives groups of 1001, 1001 and 501 bytes, split
     * into 3, 3 and 2 frames.
     */
    private void fillData(byte[] msg, int cmdType, HashMap<Integer, ArrayList<byte[]>> msgSplitMap) {
        LogFormatter.logFormatted(new StringBuilder("--split send--"), msg.length, TAG);
        LogFormatter.logFormatted(new StringBuilder("sendFileData----需要分包发送--"), msg.length, TAG);
        int msgDataMaxSize = msgMtu - 8;
        // Used as a divisor, so the device memory value reported to BtMsgReceiverHandler must be
        // positive before a grouped send.
        int maxSize = BtMsgReceiverHandler.getInstance().getBleDeviceInfo().getDeviceMemory();
        int groupPage = msg.length / maxSize;
        if (msg.length % maxSize != 0) {
            groupPage = groupPage + 1;
        }
        byte[] remainData;
        byte[] frameSplitData;
        ArrayList<Integer> frames = new ArrayList<>();
        SobLog.d(TAG, "start--frame-bytes--groupPage--" + groupPage + "--maxSize--" + maxSize);
        for (int key = 0; key < groupPage; ) {
            // One id per group, taken in order from the shared counter, so msgId ends at the last
            // group's id.
            int nMsgId = addMsgId();
            String msgMark = BleDataTool.getMsgHeader(nMsgId, false, true).toString();
            int msgDataCurrentSize = 0;
            remainData = new byte[maxSize];
            if (msg.length % maxSize != 0 && key == (groupPage - 1)) {
                remainData = new byte[msg.length - (key * maxSize)];
            }
            System.arraycopy(msg, (key * maxSize), remainData, msgDataCurrentSize, remainData.length);
            //每组数据前加一个cmdType字节
            remainData = ByteTools.addBytes(new byte[]{ByteTools.int2Bytes(cmdType, 1)[0]}, remainData);
            SobLog.d(TAG, "fram-bytes-pageall-" + remainData.length);
            ArrayList<byte[]> subRemainList = new ArrayList<>();
            //framePage : 一组数据分成几帧frame
            int framePage = remainData.length / msgDataMaxSize;
            int framePagecopy = framePage;
            // Any group gets an extra frame for a partial remainder.
            if (remainData.length % msgDataMaxSize != 0) {
                framePagecopy++;
            }
            SobLog.d(TAG, "fram-key--" + key + "--frameTotal--" + framePagecopy);
            int currentCopy = 0;
            int lenInfo = 0;
            for (int fram = 0; fram < framePagecopy; ) {
                // Frame header: the group's split-form header, the group's last frame index, then
                // this frame's index.
                frameSplitData = ByteTools.hexToByteArr(msgMark);
                frameSplitData = ByteTools.addBytes(frameSplitData, ByteTools.int2Bytes(framePagecopy - 1, 1));
                frameSplitData = ByteTools.addBytes(frameSplitData, ByteTools.int2Bytes(fram, 1));
                byte[] splitMsgData = new byte[msgDataMaxSize];
                if (remainData.length % msgDataMaxSize != 0 && fram == (framePagecopy - 1)) {
                    splitMsgData = new byte[remainData.length % msgDataMaxSize];
                }
                System.arraycopy(remainData, currentCopy, splitMsgData, lenInfo, splitMsgData.length);
                currentCopy = currentCopy + splitMsgData.length;
                frameSplitData = ByteTools.addBytes(frameSplitData, splitMsgData);
                subRemainList.add(frameSplitData);
                fram = fram + 1;
            }
            msgSplitMap.put(key, subRemainList);
            splitIdMap.put(key, nMsgId);

            key = key + 1;
        }
    }


    /**
     * Puts "11" in front of the ack sequence bits to make a 16-bit string, so getAckSeq must
     * supply at least 14 characters. The high byte goes to data2[1] and the low byte to data2[0],
     * then it is sent as command 0xff under the same id after the ack's command byte.
     */
    private void sendAckrsp(BleFileDataAck fileData, int msgID) {
        //ack回复
        SobLog.i(TAG, "sendAckrsp--");
        byte[] data2 = new byte[2];
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("11");
        stringBuffer.append(fileData.getAckSeq());
        data2[1] = ByteTools.bitToByte(stringBuffer.substring(0, 8));
        data2[0] = ByteTools.bitToByte(stringBuffer.substring(8, 16));
        sendAnswerMsgNoEncryption(0xff, msgID, ByteTools.addBytes(ByteTools.little_intToByte(fileData.getAckCmdType(), 1), data2));
    }

    /**
     * 结束当前任务
     */
    public void closeAllTask() {
        btInitSuccess = false;
        sendInitNum = 0;
        msgId = 0;
        FileManage.getInstance().fileFinish(-4);
        synchronized (msgList) {
            msgList.clear();
        }
        msgListMap.clear();
        synchronized (msgSplitList) {
            msgSplitList.clear();
        }
        isSplitSend = false;

        if (mSendMsgHandle == null) {
            return;
        }
        mSendMsgHandle.removeMessages(MSG_SEND);
        mSendMsgHandle.removeMessages(MSG_CHECKSLPITSENDMSG);
        mSendMsgHandle.removeMessages(MSG_CHECKSENDMSG);
        // Removes every pending message of any kind, including init retries and timeouts, not only
        // the three removed above.
        mSendMsgHandle.removeCallbacksAndMessages(null);
    }

    /**
     * Restarts only the single-packet queue; frames in msgSplitList need a separate burst trigger.
     */
    public void continueSendMsg() {//继续发送队列中未发送的消息
        SobLog.d(TAG, "continueSendMsg----");
        if (msgList.size() > 0) {
            mSendMsgHandle.removeMessages(MSG_CHECKSENDMSG);
            mSendMsgHandle.sendEmptyMessage(MSG_CHECKSENDMSG);
        }
    }

    /**
     * Command 66 with payload byte 0xf0, byte 0x02, then the bytes of "f". It is dropped unless
     * btInitSuccess is set.
     */
    public void getBleMem() {
        sendRequestMsgNoEncryption(66, ByteTools.hexToByteArr(ByteTools.byteArrToHex(ByteTools.little_intToByte(0xf0, 1))
                + "02" + ByteTools.byteArrToHex("f".getBytes())));
    }

    //初始化
    public void getDeviceInit() {
        // Sends the auth command with a three-byte payload, then arms a 6 s timeout that only
        // sendInit cancels.
        getInstance().sendRequestMsgNoEncryption2(sBaseCmdAppDeviceAuth, ByteTools.hexToByteArr("F10000"));
        mSendMsgHandle.removeMessages(INIT_TIMEOUT);
        mSendMsgHandle.sendEmptyMessageDelayed(INIT_TIMEOUT, 6000);
    }

    /**
     * Only stores the listener that the init retry loop, INIT_TIMEOUT and initSuccess report to;
     * nothing is sent.
     */
    public void sendDeviceInit(IOnBtInitStateListener iOnBtInitStateListener) {
        mInitStateListener = iOnBtInitStateListener;
    }

    /**
     * The listener runs before btInitSuccess is set, so a gated command sent from inside onSuccess
     * is dropped. Afterwards the retry loop stops and its counter resets.
     */
    public void initSuccess() {
        if (mInitStateListener != null) {
            mInitStateListener.onSuccess();
        }
        SobLog.d(TAG, "---init success---");
        btInitSuccess = true;
        mSendMsgHandle.removeMessages(MSG_SENDINIT);
        sendInitNum = 0;

    }

    /**
     * Cancels the pending INIT_TIMEOUT and restarts the retry loop from the current counter value,
     * which is not reset here.
     */
    public void sendInit() {
        mSendMsgHandle.removeMessages(INIT_TIMEOUT);
        mSendMsgHandle.removeMessages(MSG_SENDINIT);
        mSendMsgHandle.sendEmptyMessage(MSG_SENDINIT);
    }


    /**
     * Ids run 1..65535, then 0. It has no lock of its own; callers here are synchronized methods
     * or fillData inside one.
     */
    public int addMsgId() {
        msgId = msgId + 1;
        if (msgId > 65535) {
            msgId = 0;
        }
        return msgId;
    }

    /**
     * Assigned on MsgLooperThread inside run; every post in this class goes through it.
     */
    private Handler mSendMsgHandle;

    /**
     * Caps at 515 with no lower bound and passes the result to FileManage. textSplitNum is not
     * recomputed once it has been set.
     */
    public void setMsgMtu(int mtu) {
        LogHelper.logWithIndex("BleMsgManager setMsgMtu---", mtu, TAG);
        this.msgMtu = mtu;
        if (this.msgMtu > 515) {
            this.msgMtu = 515;
        }
        FileManage.getInstance().setMsgMtu(this.msgMtu);
    }
}
