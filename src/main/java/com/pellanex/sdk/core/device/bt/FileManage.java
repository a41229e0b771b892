/*
 * Streams a local file to a connected Bluetooth device and stores files the device sends back, all
 * through one shared singleton that `init` must prepare before any transfer starts. A transfer
 * goes through a fixed handshake: request device storage, send the file configuration, activate
 * the data transfer, then stream frames block by block. Each step is driven by a device reply that
 * `handleFileMsg` sorts by command type, and `mFileTransmissionState` gates which step may run
 * next. Frames are sent from a private looper thread whose handler paces them, resends frames the
 * device flags as missing, and ends the transfer after a period of silence. Because the handler
 * thread, the caller threads and short-lived CRC threads all read and write the same fields, the
 * order in which these fields are set matters.
 */
package com.pellanex.sdk.core.device.bt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.pellanex.sdk.business.LogHelper;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.device.bt.api.IBtMsgCallback;
import com.pellanex.sdk.core.device.bt.callback.IFileSendProgressCallback;
import com.pellanex.sdk.core.device.bt.domain.FileInfo;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BleDeviceInfo;
import com.pellanex.sdk.core.device.bt.entity.BleFileDataAck;
import com.pellanex.sdk.core.device.bt.entity.BleFileInfo;
import com.pellanex.sdk.core.device.bt.entity.BleHeader;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.LogFormatter;
import com.pellanex.sdk.utils.BleDataTool;
import com.pellanex.sdk.utils.SobLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/** @noinspection ResultOfMethodCallIgnored*/
public class FileManage {

    /**
     * Created on the first `getInstance` call and shared by every caller afterwards.
     */
    private static FileManage instance;
    private String TAG = "FileManage";
    /**
     * Transfer step counter. 0 means idle and is the only state from which `sendFileToDevice`
     * starts. Each handshake method requires the previous value and then advances it: 1 after the
     * storage request, 2 after the config, 3 after activation, 4 while data is sent, 5 during a
     * resend pass, and 6 after the finish message. `fileFinish` resets it to 0.
     */
    private int mFileTransmissionState = 0;
    /**
     * File being sent, or the file the device describes in command 0. Its contents are read by the
     * frame builder, the CRC threads and the relocation logic.
     */
    private BleFileInfo mBleFileInfo;
    private IFileSendProgressCallback mIFileSendProgressCallback;
    private BleDeviceInfo mBleDeviceInfo;
    /**
     * Source path given to `sendFileToDevice`. A `&&&` separator marks a target folder on the
     * device, which `getBleFlash` extracts.
     */
    private String mFilePath;
    private Handler mFileMsgHandler;
    private IBtMsgCallback mIBtMsgCallback;
    /**
     * Started at most once by `init`. It owns the looper that `mFileMsgHandler` is bound to.
     */
    private FileMsgLooperThread fileMsgLooperThread;
    /**
     * Prebuilt frames for the current block, keyed by page. `readlySendFileData2` only ever stores
     * key 0, so each block is one page of frames.
     */
    private HashMap<Integer, ArrayList<byte[]>> fileMap = new HashMap<>();
    /**
     * Frames queued for the paced send loop. The queue is cleared after every pass of
     * `MSG_CHECK_SENDFILEMSG`.
     */
    private ArrayList<byte[]> fileList = new ArrayList<>();
    /**
     * True while frames are queued or being written. `continueSendFile` waits on it, and both
     * `MSG_RESEND` and the next-block branch skip their work while it is set.
     */
    private boolean fileTransfering = false;
    private int GROUP_SIZE = 88;
    /**
     * Page looked up in `fileMap`. `continueSendFile` increments it, so after page 0 the lookup
     * misses and the handler builds the next block.
     */
    private int file_send_page = 0;
    /**
     * Message payload size. The data frames take `msgMtu - 8` bytes of file data each, and files
     * smaller than this value are sent in a single frame.
     */
    private int msgMtu = 0;
    private final int MSG_CHECK_SENDFILEMSG = 103;
    private final int MSG_SEND_FILEMAPMSG = 104;
    private final int MSG_CHECK_FILE_TIMEOUT = 108;
    private final int MSG_RESEND = 109;
    private final int MSG_GET_SENDLENTH = 110;
    /**
     * Pause in milliseconds between frames, because the send loop passes it to `Thread.sleep`.
     */
    private int msgTimeInterval = 4;//消息发送时间间隔
    /**
     * Directory where files received through command 2 are saved. It is resolved once, when the
     * class loads.
     */
    private static String deviceUpLoadPath = AiAgentSdk.getInstance().getSdkPath() + "alibtsdk/device";
    /**
     * Message ids whose block the device has already confirmed through command 3. `MSG_RESEND`
     * ignores acks for these ids.
     */
    private HashMap<Integer,Integer> sendOverPage = new HashMap<>();
    /**
     * CRC16 of the file prefix sent so far. It is computed on a background thread, consumed and
     * set back to null by the command 3 handler, so each block waits for a fresh value.
     */
    private byte[] sendCrc;
    private int sendBlockNum = 0;
    /**
     * Byte offset the device has confirmed. The next block always starts here.
     */
    private int receiverLen = 0;
    /**
     * Message id of the latest framed block. A resend ack that carries this id, with no missing
     * frames, closes out the current page.
     */
    private int sendFileMsgId = 0;

    /**
     * Lazily creates the single instance. All of the transfer state lives in that one object.
     */
    public static FileManage getInstance() {
        if (instance == null) {
            instance = new FileManage();
        }
        return instance;
    }

    /**
     * 根据文件路径发送文件到设备
     */
    public void sendFileToDevice(String filePath) {
        // A new transfer is refused unless the state is idle (0).
        LogFormatter.logFormatted(new StringBuilder("sendFileToDevice--fileTransmissionState--"), mFileTransmissionState, TAG);
        if (mFileTransmissionState != 0)
            return;
        mFilePath = filePath;
        getBleFlash();
    }

    /**
     * 给设备发送期望收到文件的文件基本配置文件, 发送前需要校验设备存储空间及文件大小, 不通过不进行发送
     */
    public void sendFileConfigData(BleDeviceInfo bleDeviceInfo) {
        // Runs only right after the storage request (state 1), when the command 241 reply arrives.
        LogFormatter.logFormatted(new StringBuilder("sendFileToDevice--fileTransmissionState--"), mFileTransmissionState, TAG);
        if (mFileTransmissionState != 1)
            return;

        // A null result ends the transfer at once, in the else branch at the bottom.
        mBleFileInfo = BleDataTool.analysisFile2(mFilePath);
        if (mBleFileInfo != null) {
            mFileTransmissionState = 2;
            mBleDeviceInfo = bleDeviceInfo;
            // Files larger than the message size are split. Block 0 is framed into `fileMap` here,
            // before the device has answered.
            if(msgMtu < mBleFileInfo.getFileSize()){
                readlySendFileData2();
            }

            // The payload starts with a single zero command byte, and the encoded file type, size,
            // CRC and name follow it.
            StringBuffer sendFileConfigData = new StringBuffer();
            sendFileConfigData.append(
                    ByteTools.byteArrToHex(ByteTools.little_intToByte(0, 1)));
            SobLog.d(TAG, "bleFileInfo--" + mBleFileInfo.toString());
            // Device storage must be strictly larger than the file. On failure the state is forced
            // to 4 so that `sendFileOver(0)` passes its state check and tells the device the
            // transfer ended. The callback then receives progress -3.
            if (mBleFileInfo != null && mBleDeviceInfo.getDeviceStoryage() > mBleFileInfo.getFileSize()) {
                sendFileConfigData.append(BleDataTool.getFileConfigData(
                                mBleFileInfo.getFileType(),
                                mBleFileInfo.getFileSize(),
                                mBleFileInfo.getCRC(),
                                mBleFileInfo.getFileName()));

                BleMsgManager.getInstance().sendRequestMsgNoEncryption(66,
                        ByteTools.hexToByteArr(sendFileConfigData.toString()));
            } else {
                SobLog.show(TAG, "sendFileConfigData--analysisFile Error--设备空间不足--");
                mFileTransmissionState = 4;
                sendFileOver(0);
                if (mIFileSendProgressCallback != null) {
                    mIFileSendProgressCallback.onProgressChange(-3);
                    mIFileSendProgressCallback.onFileSendStateChange(4);
                }
            }
        } else {
            SobLog.show(TAG, "FileInfo is null");
            // No readable file: the state returns to idle and the callback receives progress -1
            // with state 4.
            mFileTransmissionState = 0;
            if (mIFileSendProgressCallback != null) {
                mIFileSendProgressCallback.onProgressChange(-1);
                mIFileSendProgressCallback.onFileSendStateChange(4);
            }
        }
    }

    /**
     * Moves from state 2 to state 3 and sends command byte 242 followed by one status byte.
     * `handleFileMsg` calls it with 0 after it has settled the resume offset in `receiverLen`.
     */
    public void doActivateDataTransfer(int status) {
        LogFormatter.logFormatted(new StringBuilder("doActivateDataTransfer----"), mFileTransmissionState, TAG);
        if (mFileTransmissionState != 2)
            return;
        mFileTransmissionState = 3;

        StringBuffer sendData = new StringBuffer();
        sendData.append(ByteTools.byteArrToHex(
                        ByteTools.little_intToByte(242, 1)))
                .append(ByteTools.byteArrToHex(
                        ByteTools.little_intToByte(status, 1)));
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(66, ByteTools.hexToByteArr(sendData.toString()));
    }

    /**
     * 发送文件数据到设备
     */
    public void sendFileData() {
        // Runs once the device answers command 243 with model 0. It needs state 3 and the device
        // info from the storage reply.
        LogFormatter.logFormatted(new StringBuilder("sendFileData----"), mFileTransmissionState, TAG);
        if (mFileTransmissionState != 3 || mBleDeviceInfo == null)
            return;
        mFileTransmissionState = 4;
        if (mIFileSendProgressCallback != null)
            mIFileSendProgressCallback.onFileSendStateChange(2);
        // These two sizes are only logged. The block size actually used comes from
        // `readlySendFileData2`.
        int appBlock=(msgMtu - 8) * 256 - 3;
        int blockSize=Math.min((msgMtu - 8) * 256 - 3,mBleDeviceInfo.getDeviceMemory());

        SobLog.d(TAG,"sendFileData--appBlock--"+appBlock+"--DeviceMemory--"+mBleDeviceInfo.getDeviceMemory());
        SobLog.d(TAG,"sendFileData--blockSize--"+blockSize +"--FileSize--"+mBleFileInfo.getFileSize());
        // Small files go out as a single frame holding byte 0x02 and the whole file. When `msgMtu`
        // equals the file size, no frames were prebuilt, so the handler below misses page 0 and
        // builds the block itself.
        if (msgMtu > mBleFileInfo.getFileSize()) {
            SobLog.d(TAG,"sendFileData----不需要分包发送");
                sendFileNoSplit(ByteTools.addBytes(new byte[]{0x02},
                                ByteTools.addBytes(new byte[]{}, mBleFileInfo.getFlieContents()))
                );

            // Computed on this thread, unlike the split path, so that the command 3 reply finds
            // the CRC ready.
            sendCrc= BleDataTool.getCRC16B(mBleFileInfo.getFlieContents());
        } else {
            // Removing any pending copy first keeps exactly one page dispatch queued.
            mFileMsgHandler.removeMessages(MSG_SEND_FILEMAPMSG);
            mFileMsgHandler.sendEmptyMessage(MSG_SEND_FILEMAPMSG);
        }
    }

    /**
     * Frames the next block, starting at `receiverLen`, into `fileMap` key 0 under a fresh message
     * id stored in `sendFileMsgId`. The CRC of everything up to the end of the block is computed
     * on a separate thread.
     */
    private void readlySendFileData2() {
        if (mBleFileInfo != null && mBleFileInfo.getFlieContents() != null) {
            byte[] content = mBleFileInfo.getFlieContents();
            Log.d(TAG, "sendFileData----content--" + content.length);
            // The block is the smaller of (MTU − 3) × 88 and the device memory, minus 2. For
            // example, an MTU of 247 and device memory 16384 give min(21472, 16384) − 2 = 16382
            // bytes.
            int blockSize=Math.min((BleMsgManager.getInstance().getMsgMtu() - 3) * 88,
                    BtMsgReceiverHandler.getInstance().getBleDeviceInfo().getDeviceMemory())-2;

            //默认按块大小
            byte[] pageData = new byte[blockSize];
            //剩余数据不足一块时按实际大小发送
            if(receiverLen+blockSize>content.length){
                // For example, with a 20000-byte file, `receiverLen` 16382 and block 16382, the
                // last block holds 3618 bytes.
                pageData=new byte[content.length-receiverLen];
            }

            // Absolute end offset of this block. The CRC covers bytes 0 to that offset, not only
            // the block.
            int sendlenth=receiverLen+pageData.length;

            System.arraycopy(content,receiverLen,pageData,0,pageData.length);
            // Runs in parallel with framing and sending. The command 3 handler polls `sendCrc`
            // until this thread has set it.
            new Thread(
                    new Runnable() {

                        @Override
                        public void run() {
                            //复制已发送部分取CRC
                            byte[] check=new byte[sendlenth];
                            System.arraycopy(mBleFileInfo.getFlieContents(),0,check,0,check.length);
                            sendCrc= BleDataTool.getCRC16B(check);
                            SobLog.d(TAG,sendCrc+"");
                        }
                    }
            ).start();

            byte[] pageAll = new byte[]{};
            pageAll = ByteTools.addBytes(pageAll, pageData);

            LogFormatter.logFormatted(new StringBuilder("sendFileData---").append(pageAll.length).append("--receiverLen--"), receiverLen, TAG);
            // Each frame carries `msgMtu - 8` bytes. For example, a 1000-byte block at `msgMtu`
            // 247 gives 239 bytes per frame: 4 full frames plus 184 bytes, so 5 frames.
            int blocksize = msgMtu-8;
            int packSize = pageAll.length / blocksize;
            int pack_last = pageAll.length % blocksize;
            ArrayList<byte[]> fileBytes = new ArrayList<>();
            int packTotal = packSize;
            if (pack_last != 0) {
                packTotal++;
            }
            Log.d(TAG, "--frameTotal--" + packTotal);
            // All frames of a block share one header and message id. The device's command 3 and
            // resend acks refer to that id.
            StringBuffer header = BleDataTool.getMsgHeader(sendFileMsgId = BleMsgManager.getInstance().addMsgId(), false, true);
            int offset = 0;
            for (int i = 0; i < packTotal; i++) {
                //增加包长度,数据序号字段
                byte[] head = ByteTools.addBytes(ByteTools.hexToByteArr(header.toString()), ByteTools.int2Bytes(packTotal - 1, 1));
                // After the shared header come one byte with the frame count minus one and one
                // byte with the frame index.
                head = ByteTools.addBytes(head, ByteTools.int2Bytes(i, 1));
                byte[] dataBytes = new byte[blocksize];
                // Only the final frame is shortened to the remainder.
                if ((pack_last != 0) && (i == packSize)) {//判断是不是最后一包数据，如果是最后一包，要加载收尾数据。
                    dataBytes = new byte[pack_last];
                    Log.d(TAG, "dataBytes--" + pack_last + "--pageAll.length % (mtu)==" + pageAll.length % (blocksize));
                }

                System.arraycopy(pageAll, offset, dataBytes, 0, dataBytes.length);
                offset += dataBytes.length;

                byte[] pack = ByteTools.addBytes(head, dataBytes);
                fileBytes.add(pack);
            }

            // Overwrites page 0. Any frames left from the previous block are replaced.
            fileMap.put(0, fileBytes);
            Log.d(TAG, "end--frame-bytes--");
        } else {
            SobLog.d(TAG, "mBleFileInfo is null");
        }
    }

    /**
     * 发送文件完成消息
     */
    public void sendFileOver(int packageNum) {
        // The timeout is cancelled even when the state check below rejects the call.
        mFileMsgHandler.removeMessages(MSG_CHECK_FILE_TIMEOUT);
        LogFormatter.logFormatted(new StringBuilder("sendFileOver----"), mFileTransmissionState, TAG);
        if (mFileTransmissionState != 4)
            return;
        // Only a data-sending transfer (state 4) may finish. It moves to state 6, so `fileFinish`
        // will not report a failure.
        mFileTransmissionState = 6;

        // Payload is command byte 4 followed by one byte holding `packageNum`.
        StringBuffer fileOverData = new StringBuffer();
        fileOverData.append(ByteTools.byteArrToHex(
                        ByteTools.little_intToByte(4, 1)))
                .append(ByteTools.byteArrToHex(
                        ByteTools.little_intToByte(packageNum, 1)));
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(66, ByteTools.hexToByteArr(fileOverData.toString()));
    }

    /**
     * 请求设备存储信息, 开始文件传输流程
     */
    public void getBleFlash() {
        // Starts the handshake: the callback receives progress 0 and state 1, and the state moves
        // to 1. The device's command 241 reply then drives `sendFileConfigData`.
        if (mIFileSendProgressCallback != null) {
            mIFileSendProgressCallback.onProgressChange(0);
            mIFileSendProgressCallback.onFileSendStateChange(1);
        }
        // Set without checking the previous state. `sendFileToDevice` is the caller that guards
        // against a running transfer.
        mFileTransmissionState = 1;

        StringBuffer dataStr = new StringBuffer();
        dataStr.append(ByteTools.byteArrToHex(ByteTools.little_intToByte(240, 1)));

        //发送尝试发送到指定文件夹下
        String folderName="00";
        // With a `&&&` path, the payload is 240, then 02, then the hex of the folder prefix. For
        // example, `x&&&docs/a/b.txt` sends the bytes of `/docs/a`. Without a separator, or with
        // no slash after it, 00 is appended instead.
        if(mFilePath.contains("&&&")){
            dataStr.append("02");
            String sendP=mFilePath.split("&&&")[1];
            int lastSlashIndex = sendP.lastIndexOf("/"); // 找到最后一个斜杠的索引位置
            if (lastSlashIndex >= 0) {
                folderName = "/"+sendP.substring(0, lastSlashIndex);
                SobLog.d(TAG,"sendP---"+folderName);
                folderName=ByteTools.byteArrToHex(folderName.getBytes());
            }
        }
        dataStr.append(folderName);

        BleMsgManager.getInstance().sendRequestMsgNoEncryption(66, ByteTools.hexToByteArr(dataStr.toString()));
    }

    /**
     * Deletes a single file, or a directory tree through `deleteFolder`. Failures are only logged.
     */
    public void delectFile(String pathName){
        File folder = new File(pathName);
        if (folder.exists()) {
            if (folder.isDirectory()) {
                // 递归删除子目录和文件
                deleteFolder(folder);
            } else {
                // 删除文件
                if (folder.delete()) {
                    SobLog.d(TAG, "文件已成功删除");
                } else {
                    SobLog.d(TAG, "无法删除文件");
                }
            }
        } else {
            SobLog.d(TAG, "");
        }
    }

    /**
     * Depth-first: children are removed before the directory itself, because a non-empty directory
     * cannot be deleted.
     */
    private void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                // 递归删除子目录和文件
                deleteFolder(file);
            } else {
                // 删除文件
                if (!file.delete()) {
                    SobLog.d(TAG, "无法删除文件 " + file.getAbsolutePath());
                }
            }
        }
        // 删除文件夹本身
        if (!folder.delete()) {
            SobLog.d(TAG, "无法删除目录 " + folder.getAbsolutePath());
        }
    }

    /**
     * Renames only regular files. Directories and missing paths are logged and left unchanged.
     */
    public void fileRename(String oldName,String newName){
        File file = new File(oldName);
        if (file.exists()) {
            if (file.isDirectory()) {
                // 如果是一个目录而不是文件，则不能重命名
                SobLog.d(TAG,"该路径指向一个目录而非文件！");
            } else {
                // 构建新的文件对象
                File newFile = new File(newName);
                // 尝试重命名文件
                if (file.renameTo(newFile)) {
                    SobLog.d(TAG,"文件重命名成功！");
                } else {
                    SobLog.d(TAG,"文件重命名失败！");
                }
            }
        } else {
            SobLog.d(TAG,"要重命名的文件不存在！");
        }
    }

    /**
     * 继续发送文件包,文件分段发送
     */
    public synchronized void continueSendFile(int sendLenth) {
        // Called from the reply handlers once the device confirms an offset. Being synchronized,
        // overlapping confirmations run one at a time.
        SobLog.d(TAG, "continueSendFile----" + mFileTransmissionState+"--fileTransfering--"+fileTransfering);
        mFileMsgHandler.removeMessages(MSG_CHECK_FILE_TIMEOUT);
        // Blocks the calling thread until the paced send loop has finished writing the current
        // frames.
        while (fileTransfering){
            try {
                Thread.sleep(100);
                SobLog.d(TAG,"有数据正在发送--等待--");
            } catch (InterruptedException e) {
                SobLog.d(TAG,"InterruptedException----"+e.getMessage());
            }
        }
        if (mIFileSendProgressCallback != null) {
            // Progress is the truncated percentage of the file size. For example, 5000 of 20000
            // bytes gives 25.
            float prog = sendLenth / (float) mBleFileInfo.getFileSize() * 100.0f;
            int p = (int) prog;
            mIFileSendProgressCallback.onProgressChange(p);
        }
        // Moving past page 0 makes the handler's `fileMap` lookup miss, which triggers the next
        // block or the finish message.
        file_send_page++;

        mFileMsgHandler.removeMessages(MSG_SEND_FILEMAPMSG);
        mFileMsgHandler.sendEmptyMessage(MSG_SEND_FILEMAPMSG);
    }

    /**
     * 文件数据不分包, 按整包进行文件内容发送
     */
    public void sendFileNoSplit(byte[] fileBytes) {
        SobLog.d(TAG, "sendFileNoSplit--无需分包--");
        if (mFileTransmissionState != 4) return;
        // Header built without the framing flag used in `readlySendFileData2`, followed by command
        // byte 66 and the payload.
        StringBuffer header = BleDataTool.getMsgHeader(BleMsgManager.getInstance().addMsgId(), false, false);
        header.append(ByteTools.byteArrToHex(ByteTools.little_intToByte(66, 1)));
        header.append(ByteTools.byteArrToHex(fileBytes));

        SobLog.d(TAG, "sendFileNoSplit--无需分包--send--" + header.toString());

        byte[] send = ByteTools.hexToByteArr(header.toString());
        // Queued as a single frame for the same paced loop that sends split frames.
        fileList.add(send);
        mFileMsgHandler.removeMessages(MSG_CHECK_SENDFILEMSG);
        mFileMsgHandler.sendEmptyMessage(MSG_CHECK_SENDFILEMSG);
    }

    /**
     * Resets every piece of transfer state. The callback receives `flagProcess` with state 4
     * unless the transfer was already idle or finished normally (state 6). The timeout path passes
     * -2, and commands 4 and 5 pass 100.
     */
    public void fileFinish(int flagProcess) {
        LogFormatter.logFormatted(new StringBuilder("---fileFinish----"), mFileTransmissionState, TAG);
        if (mFileTransmissionState != 6 && mFileTransmissionState != 0) {
            if (mIFileSendProgressCallback != null) {
                mIFileSendProgressCallback.onProgressChange(flagProcess);
                mIFileSendProgressCallback.onFileSendStateChange(4);
            }
        }
        // Stops any queued page dispatch or frame pass, but a pending timeout stays scheduled.
        if (mFileMsgHandler != null) {
            mFileMsgHandler.removeMessages(MSG_SEND_FILEMAPMSG);
            mFileMsgHandler.removeMessages(MSG_CHECK_SENDFILEMSG);
        }

        mFileTransmissionState = 0;
        fileTransfering=false;

        file_send_page=0;
        sendBlockNum = 0;
        receiverLen = 0;
        fileList.clear();
        fileMap.clear();
        sendOverPage.clear();
    }

    /**
     * Dispatches a device reply by its command type. The payload's first byte appears to be the
     * command byte, since every field below is read from offset 1 or later.
     */
    public void handleFileMsg(BleDeviceInfo mBleDeviceInfo, BleData bleData) {
        BlePayload payload = bleData.getBlePayload();
        int cmdType = payload.getDataType();
        BleHeader header = bleData.getHeader();
        SobLog.d(TAG, "receiver--data--CMD_FILE--" + ByteTools.byteArrToHex(ByteTools.int2Bytes(cmdType, 1)));
        // Storage reply: bytes 1–4 are the little-endian storage size. When the payload is longer
        // than 8 bytes, bytes 5–8 are the device memory, which caps the block size.
        if (cmdType == 241) {
            //获取设备存储区息资及状态
            SobLog.d(TAG, "bleDeviceInfo--" + mBleDeviceInfo);
            if (mBleDeviceInfo != null) {
                SobLog.d(TAG, "");

                //block
                byte[] deviceStorage = new byte[4];
                System.arraycopy(payload.getDatas(), 1, deviceStorage, 0, deviceStorage.length);
                mBleDeviceInfo.setDeviceStoryage(ByteTools.little_bytesToInt(deviceStorage));

                //MTU
                if(payload.getDatas().length>8){
                    byte[] deviceMemory = new byte[4];
                    System.arraycopy(payload.getDatas(), 5, deviceMemory, 0, deviceMemory.length);
                    mBleDeviceInfo.setDeviceMemory(ByteTools.little_bytesToInt(deviceMemory));
                }

                SobLog.d(TAG, "" + mBleDeviceInfo.getDeviceStoryage());
                SobLog.d(TAG, "" + mBleDeviceInfo.getDeviceMemory());
                sendFileConfigData(mBleDeviceInfo);
            }
        } else if (cmdType == 0) {
            //获取文件的文件基本信息请求, 如文件长度,名称,CRC等
            mBleFileInfo = BleDataTool.analysisFileInBleData(payload.getDatas());
            // Device request for file info: the parsed file info replaces `mBleFileInfo`, and the
            // reply carries the 4-byte little-endian file size.
            SobLog.d(TAG, "" + mBleFileInfo.toString());
            StringBuffer fileInfoBackData = new StringBuffer();
            fileInfoBackData.append("");
            //返回文件的大小
            fileInfoBackData.append(ByteTools.byteArrToHex(
                            ByteTools.little_intToByte(mBleFileInfo.getFileSize(), 4)));
            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(66, header.getMsgId(),
                    ByteTools.hexToByteArr(fileInfoBackData.toString()));
        } else if (cmdType == 1) {
            // Resume offer, used only when byte 1 is 0. Bytes 2–5 hold the length the device
            // already has, bytes 6–9 the size it expects and bytes 10–11 a CRC.
            byte[] dataBody=payload.getDatas();
            if(dataBody[1]==0){
                byte[] pageLen=new byte[4];
                System.arraycopy(dataBody, 2, pageLen, 0, 4);
                int pageLenInt=ByteTools.little_bytesToInt(pageLen);

                //收到的数据长度大于0，校验CRC是否匹配
                if(pageLenInt>0) {
                    byte[] lastReceiver = new byte[4];
                    System.arraycopy(dataBody, 6, lastReceiver, 0, 4);
                    int lastReceiverInt = ByteTools.little_bytesToInt(lastReceiver);

                    LogHelper.logWithIndex("", lastReceiverInt, TAG);
                    // The transfer resumes only if the expected size matches this file and the CRC
                    // of that many leading bytes matches. Otherwise it restarts from offset 0.
                    if(lastReceiverInt == mBleFileInfo.getFileSize()) {
                        byte[] crcArray = new byte[2];
                        System.arraycopy(dataBody, 10, crcArray, 0, 2);

                        byte[] checkByte = new byte[pageLenInt];
                        System.arraycopy(mBleFileInfo.getFlieContents(), 0, checkByte, 0, checkByte.length);
                        byte[] crc = BleDataTool.getCRC16B(checkByte);
                        String crcstr = ByteTools.byteArrToHex(crcArray);
                        String crccompare = ByteTools.byteArrToHex(crc);
                        SobLog.show(TAG, "" + crcstr + "/" + crccompare);
                        if(crcstr.equals(crccompare)){
                            receiverLen = pageLenInt;
                        }else{
                            receiverLen = 0;
                        }
                    } else {
                        receiverLen = 0;
                    }
                }else{
                    receiverLen = 0;
                }

                // Activation always follows, whatever offset was chosen.
                doActivateDataTransfer(0);
                LogFormatter.logFormatted(new StringBuilder(""), receiverLen, TAG);
            }else{
                SobLog.d(TAG,"" + ByteTools.byteToHex(dataBody[1]));
            }
        } else if (cmdType == 242) {
            //读取确认原数据进行传输
            SobLog.d(TAG, "");
            // Answers command 242 with an empty payload under the device's message id.
            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(
                    66, header.getMsgId(), ByteTools.hexToByteArr(""));
        } else if (cmdType == 243) {
            // Data starts only when byte 1 is 0, and only if `sendFileData` finds state 3.
            int model = ByteTools.byte2Int(payload.getDatas()[1]);
            LogHelper.logWithIndex("", model, TAG);
            if (model == 0) {
                sendFileData();
            }
        } else if (cmdType == 3) {
            // Block confirmation: bytes 1–4 hold the length received and, when present, bytes 5–6
            // a CRC. The id is recorded in `sendOverPage` so later resend acks for this block are
            // ignored.
            mFileMsgHandler.removeMessages(MSG_GET_SENDLENTH);
            byte[] datas = payload.getDatas();
            byte[] flag = new byte[4];
            System.arraycopy(datas, 1, flag, 0, flag.length);

            int send_lenth = ByteTools.little_bytesToInt(flag);
            LogHelper.logWithIndex("receiver--data--已接收数据⻓度--", send_lenth, TAG);

            sendOverPage.put(sendFileMsgId,1);

            // A reply without a CRC continues from the unchanged `receiverLen`.
            if (payload.getDatas().length < 7) {
                continueSendFile(receiverLen);
                SobLog.d(TAG, "Datas().length<7--");
                return;
            }

            byte[] crcArray = new byte[2];
            System.arraycopy(payload.getDatas(), 5, crcArray, 0, 2);
            String crcstr = ByteTools.byteArrToHex(crcArray);

            // 等待CRC计算完成, 传输结束时退出
            while (sendCrc==null && mFileTransmissionState != 0){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    SobLog.d(TAG,e.getMessage());
                }
                SobLog.d(TAG,"wait sendCrc");
            }
            // The wait above ends early if `fileFinish` resets the state, and the handler stops
            // then.
            if(mFileTransmissionState==0) return;

            String calculateCrc="";
            if(sendCrc!=null) calculateCrc=ByteTools.byteArrToHex(sendCrc);
            // Cleared so the next block's check waits for its own CRC thread.
            sendCrc = null;
            SobLog.show(TAG, "" + crcstr + "/" + calculateCrc);
            // A match advances the offset and sends the next block. A mismatch asks the device to
            // step back one block through `sendReLocation`.
            if(crcstr.equals(calculateCrc)){
                receiverLen = send_lenth;
                continueSendFile(send_lenth);
                return;
            }
            //CRC校验不匹配
            sendReLocation(send_lenth);

        } else if (cmdType == 2) {
            SobLog.show(TAG, "receiver--data--文件传输已完成--");
            // Incoming file from the device: everything after the first payload byte is saved
            // under the upload directory.
            byte[] fileData = new byte[payload.getDatas().length - 1];
            System.arraycopy(payload.getDatas(), 1, fileData, 0, fileData.length);
            if (mBleFileInfo != null) {

                // 拼上后缀
                String fileType = mBleFileInfo.getFileTypeStr();
                // An empty type string adds no suffix.
                String fileNameRight = mBleFileInfo.getFileName() + (!TextUtils.isEmpty(fileType) ? fileType : "");

                String savePath = deviceUpLoadPath+"/"+fileNameRight;
                // Rejects names that resolve outside the upload directory, for example ones
                // containing `..`.
                if (!isInsideUploadPath(savePath)) {
                    SobLog.d(TAG, "file name outside upload path--" + fileNameRight);
                    return;
                }
                File path = new File(deviceUpLoadPath);
                if (!path.exists()) {
                    path.mkdirs();
                }
                BleDataTool.saveFile(savePath, fileData);
            }


        } else if (cmdType == 4) {

            // Device ended the transfer: state is reset, the reply is 05 00, and the file info is
            // dropped.
            fileFinish(100);
            SobLog.show(TAG, "--结束文件传输----");
            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(66,
                    header.getMsgId(),
                    ByteTools.hexToByteArr("0500"));
            mBleFileInfo = null;

        } else if (cmdType == 5) {

            fileFinish(100);
            SobLog.show(TAG, "文件传输已完成--恢复加密模式--");
            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(66,
                    header.getMsgId(),
                    ByteTools.hexToByteArr(""));

            // Once the state is reset, `BleMsgManager.continueSendMsg` is called before the
            // callback receives progress 100 and state 3.
            BleMsgManager.getInstance().continueSendMsg();

            if (mIFileSendProgressCallback != null) {
                mIFileSendProgressCallback.onProgressChange(100);
                mIFileSendProgressCallback.onFileSendStateChange(3);
            }

        } else if(cmdType == 7){
            //设备端根据发送的页码\CRC校验码校验CRC,匹配后返回到长度显示
            byte[] Datas = payload.getDatas();
            // Offset confirmation: byte 1 equal to 0 accepts the 4-byte length at bytes 2–5 and
            // continues. Any other value triggers relocation to one block earlier.
            int pageLen=ByteTools.byte2Int(Datas[1]);
            byte[] pageReceiverLen=new byte[4];
            System.arraycopy(Datas, 2, pageReceiverLen, 0, 4);
            int pageReceiverLenInt=ByteTools.little_bytesToInt(pageReceiverLen);
            if(pageLen==0){
                receiverLen = pageReceiverLenInt;
                continueSendFile(pageReceiverLenInt);
                return;
            }else{
                //CRC校验不匹配
                sendReLocation(pageReceiverLenInt);
            }
        }else if(cmdType == 9){
            //显示收到的当前字节长度
            byte[] currentByte=new byte[4];
            // Bytes 1–4 are the received length and bytes 5–6 a CRC.
            System.arraycopy(payload.getDatas(), 1, currentByte, 0, currentByte.length);
            int currentLenth=ByteTools.little_bytesToInt(currentByte);
            LogHelper.logWithIndex("receiver--data--已接收数据⻓度--", currentLenth, TAG);

            byte[] crcArray = new byte[2];
            System.arraycopy(payload.getDatas(), 5, crcArray, 0, 2);

            //Crc校验
            byte[] checkByte = new byte[currentLenth];
            System.arraycopy(mBleFileInfo.getFlieContents(), 0, checkByte, 0, checkByte.length);
            BleDataTool.getCRC16B(checkByte);
        }
    }

    /**
     * Compares canonical paths, so symbolic links and `..` are resolved before the prefix test.
     * The upload directory itself is rejected.
     */
    private boolean isInsideUploadPath(String savePath) {
        try {
            String base = new File(deviceUpLoadPath).getCanonicalPath();
            String target = new File(savePath).getCanonicalPath();
            return target.startsWith(base) && !target.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isSendFile() {
        LogFormatter.logFormatted(new StringBuilder("mFileTransmissionState="), mFileTransmissionState, TAG);
        // States 4 and 5 both count as sending, so a resend pass still reports an active transfer.
        return mFileTransmissionState == 4 || mFileTransmissionState == 5;
    }

    /**
     * Lists the direct children of `path`, each with its recursive size. A missing path or a
     * non-directory gives an empty list.
     */
    public ArrayList<FileInfo> getDirList(String path) {
        System.out.println("getDirList：" + path);
        File folder = new File(path);
        ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();
        // 检查文件夹是否存在并且是一个目录
        if (folder.exists() && folder.isDirectory()) {
            // 获取文件夹中的文件和子文件夹的列表
            File[] files = folder.listFiles();

            // 遍历文件和子文件夹列表
            for (File file : files) {
                // Directories report the total size of their contents.
                long size = getFolderSize(file);

                fileInfos.add(new FileInfo(file.getName(),size, file.getAbsolutePath(),file.lastModified()));

            }
        } else {
            System.out.println("文件夹不存在或者不是一个目录！");
        }

        return fileInfos;
    }

    /**
     * Sums file lengths recursively. Null, unreadable directories and anything that is neither
     * file nor directory add 0.
     */
    private long getFolderSize(File file) {
        long size = 0;

        // 如果是文件夹，递归计算文件夹大小
        if (file != null && file.isDirectory()) {
            File[] files = file.listFiles();

            if (files != null) {
                for (File child : files) {
                    size += getFolderSize(child);
                }
            }
        } else if (file != null && file.isFile()) {
            // 如果是文件，直接累加文件大小
            size = file.length();
        }

        return size;
    }

    public BleFileInfo getBleFileInfo() {
        return mBleFileInfo;
    }

    /**
     * Sends command byte 8 followed by 00.
     */
    public void getSendProgress() {
        StringBuffer sendData = new StringBuffer();
        sendData.append(ByteTools.byteArrToHex(ByteTools.little_intToByte(8, 1)))
                .append("00");
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(66, ByteTools.hexToByteArr(sendData.toString()));
    }

    public void setIFileSendProgressCallback(IFileSendProgressCallback mIFileSendProgressCallback) {
        this.mIFileSendProgressCallback = mIFileSendProgressCallback;
    }

    /**
     * Must be called before any transfer. The methods that post to `mFileMsgHandler` need the
     * looper thread, and `msgMtu` is cached here from `BleMsgManager`. Later calls only refresh
     * the callback and MTU.
     */
    public void init(IBtMsgCallback mIBtMsgCallback) {
        this.mIBtMsgCallback = mIBtMsgCallback;
        msgMtu = BleMsgManager.getInstance().getMsgMtu();
        // The thread is started once. The handler is created inside its `run`, so it exists only
        // after the thread has begun.
        if (fileMsgLooperThread == null) {
            fileMsgLooperThread = new FileMsgLooperThread();
            fileMsgLooperThread.start();
        }
    }

    /**
     * Runs the Android looper that serialises all file messages. Frame sends, page dispatch,
     * timeouts and resends never overlap one another.
     */
    public class FileMsgLooperThread extends Thread {
        private FileMsgLooperThread() {
        }

        @Override
        public void run() {
            Looper.prepare();
            // The no-argument `Handler` binds to the looper prepared on this thread.
            mFileMsgHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        // Sends the queued frames one by one, blocking this looper thread for the
                        // whole pass. Afterwards it arms an 8-second timeout that ends the
                        // transfer unless a reply cancels it.
                        case MSG_CHECK_SENDFILEMSG:
                            SobLog.d(TAG, "MSG_CHECK_SENDFILEMSG---" + fileList.size());
                            mFileMsgHandler.removeMessages(MSG_CHECK_FILE_TIMEOUT);
                            if (fileList.size() > 0) {
                                fileTransfering = true;
                                long interval = msgTimeInterval;
                                int send=-1;
                                // 按固定间隔逐包发送, nextTime为下一包的计划发送时间
                                long nextTime=0;
                                while (send < fileList.size()-1){
                                    send++;
                                    if (mIBtMsgCallback != null) {
                                        if (send == fileList.size()-1){
                                            SobLog.d(TAG, "MSG_CHECK_SENDFILEMSG---1---last");
                                        }
                                        // Frames are handed to the Bluetooth callback in queue
                                        // order. Without a callback they are skipped but the
                                        // pacing still runs.
                                        mIBtMsgCallback.toSend(fileList.get(send));
                                        if (send == fileList.size()-1){
                                            SobLog.d(TAG, "MSG_CHECK_SENDFILEMSG---2---last");
                                        }
                                    }
                                    //按计划时间点计算休眠时长
                                    long newTime=NtpTimeSync.getAdjustedTime();
                                    long sleep_time;
                                    // Sleeps toward a schedule of one frame per interval, so late
                                    // frames catch up. For example, with an interval of 4 and the
                                    // first send at t, the next slot is t+4. A send at t+6 sleeps
                                    // 0 and sets the slot to t+8, and a send at t+7 then sleeps 1.
                                    if(nextTime==0){
                                        nextTime=newTime + interval;
                                        sleep_time=interval;
                                    }else{
                                        sleep_time = nextTime - newTime;
                                        if(sleep_time<0) sleep_time=0;
                                        nextTime+=interval;
                                    }
                                    try {
                                        SobLog.d(TAG, "sleep_time---" + sleep_time);
                                        Thread.sleep(sleep_time);
                                    } catch (InterruptedException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                                SobLog.d(TAG, "MSG_CHECK_SENDFILEMSG---over---"+(send+1));
                            }
                            mFileMsgHandler.sendEmptyMessageDelayed(MSG_CHECK_FILE_TIMEOUT,8*1000);
                            // The queue is emptied even if the callback was missing, so the next
                            // pass never resends these frames.
                            fileList.clear();
                            fileTransfering = false;
                            break;
                        // Dispatches the current page if `fileMap` holds it. Otherwise it builds
                        // the next block from `receiverLen`, or sends the finish message once the
                        // whole file is confirmed.
                        case MSG_SEND_FILEMAPMSG:
                            SobLog.d(TAG, "MSG_SEND_FILEMAPMSG---" + fileMap.size() + "---file_send_page---" + file_send_page);
                            if (fileMap.containsKey(file_send_page)) {
                                fileList.addAll(fileMap.get(file_send_page));
                                if (fileList.size() > 0) {
                                    fileTransfering = true;
                                    mFileMsgHandler.removeMessages(MSG_CHECK_SENDFILEMSG);
                                    mFileMsgHandler.sendEmptyMessage(MSG_CHECK_SENDFILEMSG);
                                }
                            } else {
                                // A block is not rebuilt while frames are still being written.
                                if (!fileTransfering) {
                                    //根据已接收数据偏移判断是否还有数据
                                    sendBlockNum++;
                                    SobLog.d(TAG,"准备进入下一块数据发送---"+receiverLen);
                                    if (mBleFileInfo.getFlieContents().length > receiverLen) {
                                        // The next block is always stored as page 0, so the page
                                        // counter returns to 0.
                                        file_send_page=0;
                                        fileMap.clear();

                                        byte[] content = mBleFileInfo.getFlieContents();
                                        Log.d(TAG, "sendFileData----content--" + content.length);
                                        int blockSize=Math.min((BleMsgManager.getInstance().getMsgMtu() - 3) * 88,
                                                BtMsgReceiverHandler.getInstance().getBleDeviceInfo().getDeviceMemory())-2;

                                        //默认按块大小
                                        byte[] pageData = new byte[blockSize];
                                        //剩余数据不足一块时按实际大小发送
                                        if(receiverLen+blockSize>content.length){
                                            pageData=new byte[content.length-receiverLen];
                                        }

                                        // A block smaller than the message size is sent as one
                                        // frame without framing. Its CRC up to the block end is
                                        // computed on another thread, as in `readlySendFileData2`.
                                        if(msgMtu > pageData.length){
                                            SobLog.d(TAG,"sendFileData----不需要分包发送");
                                            System.arraycopy(content,receiverLen,pageData,0,pageData.length);
                                            byte[] pageAll = ByteTools.addBytes(new byte[]{0x02}, ByteTools.addBytes(new byte[]{}, pageData));
                                            sendFileNoSplit(pageAll);

                                            int sendlenth=receiverLen+pageData.length;
                                            new Thread(
                                                    new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            //复制已发送部分取CRC
                                                            byte[] check=new byte[sendlenth];
                                                            System.arraycopy(mBleFileInfo.getFlieContents(),0,check,0,check.length);
                                                            sendCrc= BleDataTool.getCRC16B(check);
                                                            SobLog.d(TAG,sendCrc+"");
                                                        }
                                                    }
                                            ).start();
                                        }else{
                                            // Frames the block into page 0 and posts this message
                                            // again, so the lookup above finds it.
                                            readlySendFileData2();
                                            mFileMsgHandler.removeMessages(MSG_SEND_FILEMAPMSG);
                                            mFileMsgHandler.sendEmptyMessage(MSG_SEND_FILEMAPMSG);
                                        }
                                    }else{
                                        // Offset reached the end of the content: the finish
                                        // message goes out with package count 0.
                                        sendFileOver(0);
                                    }
                                }
                            }
                            break;
                        // No reply arrived in time after a send pass or a resend ack: the transfer
                        // is reset with progress -2.
                        case MSG_CHECK_FILE_TIMEOUT:
                            SobLog.d(TAG, "---MSG_CHECK_FILE_TIMEOUT fileFinish---");
                            FileManage.getInstance().fileFinish(-2);
                            break;
                        // Resends frames the device reports missing. The ack is ignored while
                        // frames are still being sent, outside data state 4, or for a block
                        // already confirmed by command 3.
                        case MSG_RESEND:
                            mFileMsgHandler.removeMessages(MSG_CHECK_FILE_TIMEOUT);
                            if(mFileTransmissionState != 4){
                                return;
                            }
                            if(fileTransfering){
                                return;
                            }
                            //如果已结束,不处理
                            int msgId=msg.arg1;
                            if(sendOverPage.containsKey(msgId)){
                                return;
                            }
                            // 重发期间状态置为5
                            mFileTransmissionState = 5;

                            // Each flag string covers 8 frames, one character per frame, and a 0
                            // marks a missing frame. For example, flags ["11011111", "11111110"]
                            // resend frames 2 and 15 of the current page.
                            BleFileDataAck bleDataAck = (BleFileDataAck) msg.obj;
                            ArrayList<String> ackFlag = bleDataAck.getAckFlag();

                            ArrayList<byte[]> resend = new ArrayList<>();
                            ArrayList<byte[]> sendList = fileMap.get(file_send_page);
                            for (int i = 0; i < ackFlag.size(); i++) {
                                String flag = ackFlag.get(i);
                                SobLog.d(TAG, "resendFile---flagStr---" + flag+""+i);
                                char[] chars = flag.toCharArray();
                                for (int j = 0; j < chars.length; j++) {
                                    int ackBit = Integer.parseInt(""  + chars[j]);
                                    if (ackBit == 0) {
                                        int index = i * 8 + j;
                                        if(sendList!=null && index<sendList.size()){
                                            resend.add(sendList.get(index));
                                        }
                                    }
                                }
                            }
                            // Missing frames are re-queued for the paced loop, and the state
                            // returns to 4.
                            if (resend.size() > 0) {
                                SobLog.d(TAG, "resendFile---size---" + resend.size());
                                fileTransfering = true;

                                mFileTransmissionState = 4;

                                fileList.addAll(resend);
                                mFileMsgHandler.removeMessages(MSG_CHECK_SENDFILEMSG);
                                mFileMsgHandler.sendEmptyMessage(MSG_CHECK_SENDFILEMSG);
                            }else{
                                SobLog.d(TAG,"resendFile---无需重发---msgId--"+msgId+"--nowid--"+sendFileMsgId);
                                // Nothing is missing: the ack is confirmed to the device. If it
                                // refers to the latest block, that page is dropped from `fileMap`,
                                // and a `MSG_GET_SENDLENTH` message is scheduled 3 seconds later.
                                // The command 3 handler removes that message.
                                sendAckAck(bleDataAck, msgId);

                                //重发回复后恢复为发送文件数据状态
                                mFileTransmissionState = 4;

                                if(msgId==sendFileMsgId){
                                    fileMap.remove(file_send_page);
                                    mFileMsgHandler.removeMessages(MSG_GET_SENDLENTH);
                                    mFileMsgHandler.sendEmptyMessageDelayed(MSG_GET_SENDLENTH,3000);
                                }
                                mFileMsgHandler.removeMessages(MSG_CHECK_FILE_TIMEOUT);
                                // Gives the device 10 seconds to reply before the transfer is
                                // reset.
                                mFileMsgHandler.sendEmptyMessageDelayed(MSG_CHECK_FILE_TIMEOUT,10000);

                            }
                            break;
                        default:
                            break;
                    }
                }
            };

            Looper.loop();
        }
    }

    public int getMsgTimeInterval() {
        return msgTimeInterval;
    }

    /**
     * Milliseconds between frames. The change takes effect at the next send pass.
     */
    public void setMsgTimeInterval(int msgTimeInterval) {
        this.msgTimeInterval = msgTimeInterval;
    }

    /**
     * Overrides the size cached by `init`. This affects frame size and the single-frame decision,
     * but not the block size, which reads `BleMsgManager` directly.
     */
    public void setMsgMtu(int msgMtu) {
        this.msgMtu = msgMtu;
    }

    /**
     * Hands the ack to the looper thread as `MSG_RESEND`, with the message id in `arg1` and the
     * ack in `obj`, so resends are serialised with frame sending.
     */
    public void resendFile(ArrayList<String> ackFlags, BleFileDataAck bleDataAck, int msgId) {
        SobLog.d(TAG, "resendFile----" + mFileTransmissionState + "fileTransfering---" + fileTransfering);
        Message resendMsg = new Message();
        resendMsg.obj = bleDataAck;
        resendMsg.arg1 = msgId;
        resendMsg.what = MSG_RESEND;
        mFileMsgHandler.sendMessage(resendMsg);
    }

    /**
     * Builds a 16-bit string: bits 11 followed by the ack's sequence bits, which must supply at
     * least 14 characters or `substring` throws. The first 8 bits go into byte 1 and the last 8
     * into byte 0, giving little-endian order. The ack's command type is prepended, and the whole
     * is sent as type 255.
     */
    public void sendAckAck(BleFileDataAck bleDataAck, int msgId) {
        StringBuffer ackAckStr = new StringBuffer();
        // 前两位固定为11, 后接确认序号位
        ackAckStr.append("11");
        ackAckStr.append(bleDataAck.getAckSeq());

        byte[] ackAckSeq = new byte[2];
        byte b1 = ByteTools.bitToByte(ackAckStr.substring(0, 8));
        ackAckSeq[1] = b1;
        byte b2 = ByteTools.bitToByte(ackAckStr.substring(8, 16));
        ackAckSeq[0] = b2;

        byte[] ackAck = ByteTools.addBytes(ByteTools.little_intToByte(bleDataAck.getAckCmdType(), 1),
                ackAckSeq);
        BleMsgManager.getInstance().sendAnswerMsgNoEncryption(255, msgId, ackAck);
    }

    /**
     * Asks the device to restart one block before `receiverLenInt`. It sends command byte 6, the
     * 4-byte little-endian start offset, and the CRC16 of the bytes before that offset. For
     * example, with a block of 16382 and a received length of 40000, the start is 23618. Any
     * length below one block restarts at 0.
     */
    private void sendReLocation(int receiverLenInt) {
        int blockSize=Math.min((BleMsgManager.getInstance().getMsgMtu() - 3) * 88,
                BtMsgReceiverHandler.getInstance().getBleDeviceInfo().getDeviceMemory())-2;
        int start=receiverLenInt-blockSize;
        if(start<0) start=0;
        byte[] reLocationByte = new byte[start];
        System.arraycopy(mBleFileInfo.getFlieContents(), 0, reLocationByte, 0,start);
        byte[] crc = BleDataTool.getCRC16B(reLocationByte);
        StringBuffer reLocateData = new StringBuffer();
        reLocateData.append(ByteTools.byteArrToHex(
                ByteTools.little_intToByte(6, 1)))
                .append(ByteTools.byteArrToHex(
                        ByteTools.little_intToByte(start, 4)))
                .append(ByteTools.byteArrToHex(crc));
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(
                66,
                ByteTools.hexToByteArr(reLocateData.toString()));
    }

    /**
     * Only drops the file info. The state, queues and counters are left as they are.
     */
    public void clear() {
        mBleFileInfo = null;
    }

}
