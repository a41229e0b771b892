/*
 * Queues acknowledgement payloads as hex strings and resends the one at the head of the queue
 * through BleMsgManager until removeAck confirms it or it has gone out four times. addAck,
 * removeAck and clear run on the caller's thread. The retry loop runs on a Handler bound to a
 * private looper thread. Both sides lock on the AckQueue instance, so the list, map, counter and
 * sending flag change together. init must have started that thread, and the thread must have
 * created ackHandler, before addAck or removeAck is called.
 */
package com.pellanex.sdk.core.device.bt;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pellanex.sdk.business.LogHelper;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.utils.SobLog;

import java.util.ArrayList;
import java.util.HashMap;

public class AckQueue {
    private AckLooperThread ackLooperThread;
    private static AckQueue instance;
    private String TAG = AckQueue.class.getSimpleName();
    /**
     * Maps each queued hex string to the msgId it answers. Adding the same string again replaces
     * the msgId for every queued copy of it.
     */
    private HashMap<String, Integer> ackMap = new HashMap<>();//key是ack内容，value是msgId
    /**
     * Pending acks in arrival order. Index 0 is the one being retried, and the same string may
     * appear more than once.
     */
    private ArrayList<String> ackList = new ArrayList<>();
    private final int MSG_SEND_ACK = 101;
    /**
     * Counts how many times the current head has been sent. It runs from 0 to 4 and is reset
     * whenever the head changes.
     */
    private int sendNum = 0;
    private boolean isSending = false;

    public static AckQueue getInstance() {
        if (instance == null) {
            instance = new AckQueue();
        }
        return instance;
    }

    private void sendAck(byte[] ackbytes, int msgId) {
        SobLog.d(TAG, "sendAck--sendAck--");
        BleMsgManager.getInstance().sendAnswerMsgNoEncryption(255, msgId, ackbytes);
    }

    /**
     * The retry loop is started only when it is idle; otherwise the new ack waits behind the
     * current head.
     */
    public synchronized void addAck(String ack, int msgId) {
        ackMap.put(ack, msgId);
        ackList.add(ack);
        SobLog.d(TAG, "addAck--" + isSending);
        if (!isSending) {
            sendNum = 0;
            isSending = true;
            ackHandler.sendEmptyMessage(MSG_SEND_ACK);
        }
    }

    /**
     * The null check lets clear run before init has created the handler.
     */
    public synchronized void clear() {
        SobLog.d(TAG, "clear--");
        ackMap.clear();
        ackList.clear();
        sendNum = 0;
        isSending = false;
        if (ackHandler == null) return;
        ackHandler.removeMessages(MSG_SEND_ACK);
    }

    public void init() {
        if (ackLooperThread == null) {
            ackLooperThread = new AckLooperThread();
            ackLooperThread.start();
        }
    }

    private Handler ackHandler;

    public class AckLooperThread extends Thread {
        private AckLooperThread() {
        }

        @Override
        @SuppressLint("HandlerLeak")
        public void run() {
            Looper.prepare();
            ackHandler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    synchronized (AckQueue.this) {
                    if (msg.what != MSG_SEND_ACK) return;
                    if (ackMap == null) return;
                    SobLog.d(TAG, "MSG_SEND_ACK--" + sendNum);
                    // Each tick sends the head and rearms 200 ms later. An unconfirmed head
                    // therefore goes out at 0, 200, 400 and 600 ms and is dropped on the fifth
                    // tick, at 800 ms.
                    if (sendNum < 4) {
                        if (ackList.size() == 0) {
                            sendNum = 0;
                            isSending = false;
                            ackHandler.removeMessages(MSG_SEND_ACK);
                            return;
                        }
                        sendNum++;
                        String ack = ackList.get(0);
                        int msgId = ackMap.get(ack);
                        sendAck(ByteTools.hexToByteArr(ack), msgId);
                        //延迟200毫秒 重发一次
                        ackHandler.sendEmptyMessageDelayed(MSG_SEND_ACK, 200);
                    } else {
                        String sent = ackList.remove(0);
                        // The map entry is kept while another copy of the same string is still
                        // queued.
                        if (!ackList.contains(sent)) ackMap.remove(sent);
                        sendNum = 0;
                        if (ackList.size() > 0) {
                            ackHandler.sendEmptyMessage(MSG_SEND_ACK);
                        } else {
                            isSending = false;
                            ackHandler.removeMessages(MSG_SEND_ACK);
                        }

                    }
                    }
                }
            };
            Looper.loop();
        }
    }


    /**
     * Only the head can be confirmed. A msgId that matches a later entry, or a call while the loop
     * is idle, leaves the queue unchanged.
     */
    public synchronized void removeAck(int msgId) {
        if (ackList.size() == 0) {
            SobLog.d(TAG, "ackList size 0");
            return;
        }

        LogHelper.logWithIndex("removeAck--111--", msgId, TAG);
        String ack = ackList.get(0);
        if (ackMap.get(ack) == msgId && isSending) {
            LogHelper.logWithIndex("removeAck--222--", msgId, TAG);
            // The pending tick is cancelled first, so a stale tick cannot act on the new head
            // after sendNum is reset.
            ackHandler.removeMessages(MSG_SEND_ACK);
            ackList.remove(0);
            if (!ackList.contains(ack)) ackMap.remove(ack);
            sendNum = 0;
            if (ackList.size() > 0) {
                ackHandler.sendEmptyMessage(MSG_SEND_ACK);
            } else {
                isSending = false;
            }
        }
    }
}
