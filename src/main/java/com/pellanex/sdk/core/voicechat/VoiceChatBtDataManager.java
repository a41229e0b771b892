/*
 * Routes voice-chat BLE messages from the device onto one looper thread, where they are parsed,
 * answered over BLE and turned into VoiceChatWs calls for starting, streaming, stopping,
 * interrupting and prefetching. Incoming audio is gathered in audioAll and forwarded only once it
 * reaches a byte threshold worked out from the send interval, the channel count and the package
 * sizes reported at start. init() must run before handMsg(), and the handler exists only once the
 * thread has reached run(); until then messages are dropped. Public methods build outgoing
 * requests whose first byte matches the MSG_ codes and carry a 4-byte little-endian dialog id.
 */
package com.pellanex.sdk.core.voicechat;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pellanex.sdk.LogFormatter;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.api.OnDeviceRecordStateListener;
import com.pellanex.sdk.business.LogHelper;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.auth.AuthApiImpl;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.core.feed.tts.TtsBtDataManager;
import com.pellanex.sdk.req.VoiceChatStartConfig;
import com.pellanex.sdk.utils.SobLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoiceChatBtDataManager {
    private final String TAG = "VoiceChatBtDataManager";
    private static VoiceChatBtDataManager instance = null;

    /**
     * Lazily creates the shared instance on first call with a plain null check, and returns the
     * same object afterwards.
     */
    public static VoiceChatBtDataManager getInstance() {
        if (instance == null) {
            instance = new VoiceChatBtDataManager();
        }
        return instance;
    }

    //----------------------------------对话数据
    private byte[] audioAll = {};
    /**
     * Assigned inside VoiceChatLooperThread.run(), so it stays null until that thread starts;
     * handMsg() checks for null.
     */
    private Handler mVcMsgHandler;
    private VoiceChatLooperThread voiceChatLooperThread;
    /**
     * Set by a successful MSG_START and cleared by stop, interrupt and device status paths; audio
     * reaches VoiceChatWs only while it is true.
     */
    private boolean isStart = false;
    private byte[] cacheAudio = new byte[0];
    /**
     * Starts at 2, and release() puts it back to 2; MSG_START overwrites it with the id the device
     * reports.
     */
    private int vcDialogId = 2;
    private OnDeviceRecordStateListener onDeviceRecordStateListener;
    /**
     * Volatile because startVoiceChat() writes it on the caller's thread while MSG_START reads and
     * replaces it on the looper thread.
     */
    private volatile VoiceChatStartConfig startConfig = new VoiceChatStartConfig();


    /**
     * Owns the looper that serialises every voice-chat message, so the audio buffer and dialog
     * state are changed from this one thread for BLE traffic.
     */
    public class VoiceChatLooperThread extends Thread {
        // 底层 BLE 包先被包装成 Message 投递到本线程的 Handler，再按 dataType 分发。
        // 构造一些消息的标识
        public static final int MSG_START = 0;      // 启动
        public static final int MSG_START_REP = 1;  //启动返回
        public static final int MSG_SEND_AUDIO = 2; // 发送音频数据
        public static final int MSG_SEND_AUDIO_REP = 3;  // 发送音频返回
        public static final int MSG_STOP_SEND_AUDIO = 4;  //停止发送
        public static final int MSG_STOP_SEND_AUDIO_REP = 5; //停止返回
        public static final int MSG_STOP = 6;    //停止对话
        public static final int MSG_STOP_REP = 7;  // 停止对话返回
        public static final int MSG_TTS_START = 8;
        public static final int MSG_TTS_START_REP = 9;
        public static final int MSG_TTS_END = 10;
        public static final int MSG_TTS_END_REP = 11;
        public static final int MSG_PREFETCH = 13;
        public static final int MSG_TEXT_REQUEST = 0x10;
        public static final int MSG_STATUS_SYNC = 18;
        public static final int MSG_STATUS_SYNC_REP = 19;

        // 设备上报的音频类型下标对应的音频格式名。
        String[] audio_types = {"raw", "raw", "raw", "ogg", "wav", ""};

        private VoiceChatLooperThread() {
        }

        @Override
        public void run() {
            Looper.prepare();
            // The no-argument Handler binds to the looper Looper.prepare() just created on this
            // thread, so handleMessage runs here rather than on the sender's thread.
            mVcMsgHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
            // handleMessage 是 VoiceChat 模块真正的业务分发入口。
            // 这里运行在 VoiceChatLooperThread 所绑定的 looper 线程里，
            // 收到 BLE 下发消息后，再根据 msg.what 切换到启动、发送音频、结束、停播等不同分支。
                    LogFormatter.logFormatted(new StringBuilder("handleMessage, msg.what -> "), msg.what, TAG);
                    // msg.obj may be a BleData from handMsg() or an Integer dialog id; whichever
                    // is missing keeps its default of null or -1.
                    BleData bleData = null;
                    int dialogId = -1;
                    byte[] datas = null;
                    Object obj = msg.obj;
                    if (obj instanceof BleData) {
                        bleData = (BleData) obj;
                        BlePayload blePayload = bleData.getBlePayload();
                        if (blePayload != null) {
                            datas = blePayload.getDatas();
                        }
                    } else if (obj instanceof Integer) {
                        dialogId = (Integer) obj;
                    }
                    switch (msg.what) {
                        case MSG_START:
                            // record start.
                            {
                                SobLog.d(TAG, "receiver--data--MSG_START");
                                byte[] backData = new byte[3];
                                backData[0] = 1;
                                // The payload must hold at least 10 bytes, because indexes 1 to 9
                                // are read below; a shorter payload gives status -1 and a failure
                                // answer.
                                int status = (datas != null && datas.length >= 10) ? ByteTools.byte2Int(datas[1]) : -1;
                                int type = status == 1 ? ByteTools.byte2Int(datas[2]) : -1;
                                // type is used as an index into audio_types, so only 0 to 5 are
                                // accepted. For example type 3 selects "ogg" with codec "raw",
                                // while type 1 or 2 selects "raw" with codec "opus".
                                if (status == 1 && type >= 0 && type < audio_types.length) {
                                    String audio_type = audio_types[type];
                                    isStart = true;
                                    // Clears any audio left from an earlier dialog, so the new
                                    // session starts from an empty buffer.
                                    audioAll = new byte[0];
                                    String codec = (type == 1 || type == 2)
                                            ? "opus"
                                            : "raw";
                                    // datas 头部后续三段字节：
                                    // 1. datas[3]：输入分包大小；
                                    // 2. datas[4..5]：输出分包大小（小端）；
                                    // 3. datas[6..9]：本次对话的 dialog_id（小端）。
                                    int in_package_size = ByteTools.byte2Int(datas[3]);
                                    byte[] opData = new byte[2];
                                    System.arraycopy(datas, 4, opData, 0, 2);
                                    int op_package_size = ByteTools.little_bytesToInt(opData);
                                    // Saved into fields so that MSG_SEND_AUDIO can derive its
                                    // forwarding threshold from the sizes of this session.
                                    opusInputPackageSize = in_package_size;
                                    opusOutputPackageSize = op_package_size;
                                    byte[] dIdbytes = new byte[4];
                                    System.arraycopy(datas, 6, dIdbytes, 0, 4);
                                    vcDialogId = ByteTools.little_bytesToInt(dIdbytes);
                                    // 把音频编码、分包参数和 VoiceChatStartConfig 一起交给 WebSocket 层启动会话。
                                    VoiceChatWs.getInstance().start(vcDialogId, audio_type, codec, in_package_size, op_package_size, startConfig);
                                    // Replaces the consumed config with defaults, so a config
                                    // passed to startVoiceChat() applies to one device start only.
                                    startConfig = new VoiceChatStartConfig();
                                    backData[1] = 0;
                                } else {
                                    backData[1] = 1;
                                }
                                // Answers the device on success and failure alike; the answer's
                                // first byte 1 equals MSG_START_REP and the second byte is 0 for
                                // accepted or 1 for rejected.
                                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(74, bleData.getHeader().getMsgId(), backData);
                                if (!StarBurstSdk.getInstance().isSupportA2dp()) {
                                    // 不支持 A2DP 时重置 TTS 播放状态
                                    TtsBtDataManager.getInstance().resetAll();
                                }
                            }

                            break;
                        case MSG_START_REP:
                            SobLog.d(TAG, "receiver--data--MSG_START_REP");
                            break;
                        case MSG_SEND_AUDIO:
                            // audio send.
                            {
                                SobLog.d(TAG, "receiver--data--MSG_SEND_AUDIO");
                                // An empty payload has no byte after the header, so it is skipped
                                // before the copy below.
                                if (datas == null || datas.length < 1) {
                                    break;
                                }
                                // 数据第 1 字节是头，真正要转发给后台的音频负载从第 2 字节开始。
                                byte[] audioData = new byte[datas.length - 1];
                                System.arraycopy(datas, 1, audioData, 0, audioData.length);
                                audioAll = ByteTools.addBytes(audioAll, audioData);
                                // Same ratio as in the start path, with 16 used when the input
                                // size is 0 or the ratio rounds down to 0 or below. With the
                                // defaults 320 and 40 the ratio is 320 * 2 / 40 = 16.
                                int pcmToOpusRate = opusInputPackageSize == 0
                                        ? 16
                                        : opusOutputPackageSize * 2 / opusInputPackageSize;
                                if (pcmToOpusRate <= 0) {
                                    pcmToOpusRate = 16;
                                }
                                // 以上行固定时间带为基准，换算一次“理论上应该攒够的 PCM 字节量”。
                                int audioSize = audioSendIntervalMs * 16000 / 1000 * 2;
                                // 再乘上声道数，得到原始 PCM 的完整承载量。
                                audioSize = audioChannels * audioSize;
                                // With 240 ms, one channel and ratio 16: 240 * 16000 / 1000 * 2 =
                                // 7680 bytes, then 7680 / 16 = 480. The threshold is applied
                                // whatever the codec is.
                                int opusSize = audioSize / pcmToOpusRate;
                                SobLog.d(TAG, "audioChannels--" + audioChannels);
                                SobLog.d(TAG, "audioSendIntervalMs--" + audioSendIntervalMs);
                                SobLog.d(TAG, "opusInputPackageSize--" + opusInputPackageSize);
                                SobLog.d(TAG, "opusOutputPackageSize--" + opusOutputPackageSize);
                                SobLog.d(TAG, "pcmToOpusRate--" + pcmToOpusRate);
                                SobLog.d(TAG, "pcmThresholdSize--" + audioSize);
                                SobLog.d(TAG, "opusThresholdSize--" + opusSize);
                                // The whole accumulated buffer is sent, so one chunk can be longer
                                // than the threshold; while isStart is false the bytes keep piling
                                // up until the next MSG_START clears them.
                                if (audioAll.length >= opusSize && isStart) {
                                    // 这里按“组包门限”而不是“每个 BLE 包立即转发”来发送 WebSocket 数据。
                                    VoiceChatWs.getInstance().data(audioAll);
                                    audioAll = new byte[0];
                                }
                            }

                            break;
                        case MSG_STOP_SEND_AUDIO:
                            // stop record.
                            {
                                SobLog.d(TAG, "receiver--data--MSG_STOP_SEND_AUDIO");
                                // 停止上行前，把累计缓冲里还没来得及发掉的数据全部补发，避免尾包丢失。
                                if (audioAll.length > 0) {
                                    VoiceChatWs.getInstance().data(audioAll);
                                    audioAll = new byte[0];
                                }
                                // 应答设备的停止发送消息，携带当前 dialog_id。
                                byte[] backData = {5, 0};
                                // The dialog id follows the two-byte header as 4 little-endian
                                // bytes; the first byte 5 equals MSG_STOP_SEND_AUDIO.
                                byte[] bytes = ByteTools.little_intToByte(vcDialogId, 4);
                                byte[][] byteArrays = {backData, bytes};
                                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(74, bleData.getHeader().getMsgId(), ByteTools.concatAll(byteArrays));
                                // Runs after the leftover audio has been handed to VoiceChatWs, so
                                // the tail goes out before the stream is stopped.
                                VoiceChatWs.getInstance().stop();
                                isStart = false;
                            }

                            break;
                        case MSG_STOP:
                            // stop.
                            {
                                SobLog.d(TAG, "receiver--data--MSG_STOP");
                                // Answers with an empty payload before interrupting the session
                                // locally.
                                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(74, bleData.getHeader().getMsgId(), new byte[]{});
                                VoiceChatWs.getInstance().interrupt();
                                isStart = false;
                                if (!StarBurstSdk.getInstance().isSupportA2dp()) {
                                    // 不支持 A2DP 时重置 TTS 播放状态
                                    TtsBtDataManager.getInstance().resetAll();
                                }
                            }

                            break;
                        case MSG_STOP_REP:
                            // stop reply.
                            {
                                // Reached when the device answers a stop request; it interrupts
                                // the session again, so the local state ends stopped even if
                                // stopVoiceChat() already did so.
                                VoiceChatWs.getInstance().interrupt();
                                isStart = false;
                            }
                            break;
                        case MSG_TTS_START: {
                            SobLog.d(TAG, "MSG_TTS_START--, current dialogId -> " + vcDialogId + "" + dialogId);
                            // dialogId comes from an Integer message object; for a BleData message
                            // it is -1 and never equals a stored id, so nothing is sent and the
                            // handler returns.
                            if (vcDialogId != dialogId) {
                                return;
                            }
                            // First byte 8 equals MSG_TTS_START; the dialog id follows as 4
                            // little-endian bytes.
                            byte[] country = {8, 0};
                            byte[] data = ByteTools.little_intToByte(vcDialogId, 4);
                            byte[][] byteArrays = {country, data};
                            BleMsgManager.getInstance().sendRequestMsgNoEncryption(74, ByteTools.concatAll(byteArrays));
                        }
                        break;
                        case MSG_TTS_START_REP:

                            break;
                        case MSG_TTS_END: {
                                SobLog.d(TAG, "MSG_TTS_END--, current dialogId -> " + vcDialogId + "" + dialogId);
                                if (vcDialogId != dialogId) {
                                    return;
                                }
                                // First byte 0xa equals MSG_TTS_END, with the same 4-byte dialog
                                // id layout as the start request.
                                byte[] country = {0xa, 0};
                                byte[] data = ByteTools.little_intToByte(vcDialogId, 4);
                                byte[][] byteArrays = {country, data};
                                BleMsgManager.getInstance().sendRequestMsgNoEncryption(74, ByteTools.concatAll(byteArrays));
                        }
                            break;
                        case MSG_TTS_END_REP:

                            break;
                        case MSG_STATUS_SYNC:
                            // 设备同步工作状态码，命中 6/7 时本地 VoiceChat 连接需要立刻收口。
                            int code = -1;
                            if (datas != null && datas.length > 1) {
                                code = ByteTools.byte2Int(datas[1]);
                            }
                            LogHelper.logWithIndex("MSG_STATUS_SYNC---device state code = ", code, TAG);
                            // Whatever the code, the device gets an empty answer after this check.
                            if (code == 6 || code == 7) {
                                // 停止对话
                                VoiceChatWs.getInstance().interrupt();
                                isStart = false;
                            }
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(74, bleData.getHeader().getMsgId(), new byte[]{});
                            break;
                        case MSG_PREFETCH: {
                            // Prefetches for the dialog id currently stored, which may still be
                            // the initial or released value 2.
                            VoiceChatWs.getInstance().prefetch(vcDialogId);
                            break;
                        }
                        default:
                            break;
                    }
                }
            };
            Looper.loop();
        }

    }

    /**
     * Uses the payload's dataType as msg.what, so the device's type byte picks the switch branch;
     * getBlePayload() must not be null here.
     */
    public void handMsg(BleData bleData) {
        if (mVcMsgHandler != null) {
            Message msg = mVcMsgHandler.obtainMessage(bleData.getBlePayload().getDataType());
            msg.obj = bleData;
            mVcMsgHandler.sendMessage(msg);
        }
    }

    /**
     * Starts at most one looper thread; the handler is created asynchronously inside run(), not
     * before this method returns.
     */
    public void init() {
        if (voiceChatLooperThread == null) {
            voiceChatLooperThread = new VoiceChatLooperThread();
            voiceChatLooperThread.start();
        }
    }

    public boolean isStart() {
        return isStart;
    }


    public void release() {
        // Resets only the dialog id and the pending start config; isStart and the audio buffer are
        // left unchanged.
        vcDialogId = 2;
        startConfig = new VoiceChatStartConfig();
    }

    public void setOnDeviceRecordStateListener(OnDeviceRecordStateListener onDeviceRecordStateListener) {
        this.onDeviceRecordStateListener = onDeviceRecordStateListener;
    }

    /**
     * With the defaults below, the MSG_SEND_AUDIO threshold is 480 bytes, as traced above.
     */
    private int audioChannels = 1;
    /**
     * This and the next field are overwritten by each successful MSG_START.
     */
    private int opusInputPackageSize = 40;
    private int opusOutputPackageSize = 320;
    private int audioSendIntervalMs = 240;

    /**
     * Stores the id first, because syncAppDialogIdToDevice() is skipped for custom devices and the
     * stored id is still needed for playback matching.
     */
    public void setVcDialogId(int dialogId) {
        this.vcDialogId = dialogId;
        getInstance().syncAppDialogIdToDevice(vcDialogId);
    }

    /**
     * Keyed by the dialog id passed to startPlayAudio()/stopPlayAudio() on custom devices; the
     * mapped value is the id sent to the device, and a missing key makes them return without
     * sending.
     */
    public Map<Integer, Integer> deviceAppDialogIdMap = new HashMap<>();

    public List<String> customDialogIdPks = new ArrayList<String>() {{
        add("");
    }};

    /**
     * True only when a product key is set and appears in customDialogIdPks.
     */
    private boolean isCustomDevice() {
        return !TextUtils.isEmpty(AuthApiImpl.productKey) && customDialogIdPks.contains(AuthApiImpl.productKey);
    }

    private void syncAppDialogIdToDevice(int appDialogId) {
        if (isCustomDevice()) {
            return;
        }
        // Payload is the two header bytes, the 4-byte little-endian app dialog id, then one
        // trailing 0 byte, 7 bytes in all.
        byte[] country = {0xe, 0};
        byte[] data = ByteTools.little_intToByte(appDialogId, 4);
        byte[] device = {0};
        byte[][] byteArrays = {country, data, device};
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(74, ByteTools.concatAll(byteArrays));
    }


    public void startPlayAudio(int dialogId) {
        SobLog.d(TAG, "startPlayAudio ttsDialogId -> " + dialogId);
        SobLog.d(TAG, "MSG_TTS_START--, current dialogId -> " + vcDialogId + "" + dialogId);
        // Dialog ids listed in textRequestDialogIdMap never trigger a playback request, whichever
        // device type is in use.
        if (textRequestDialogIdMap.contains(dialogId)) {
            LogHelper.logWithIndex("textRequestDialogIdMap contains dialogId, return ", dialogId, TAG);
            return;
        }
        // On a non-custom device the sent id is vcDialogId and must equal the argument; on a
        // custom device the argument is only a lookup key.
        int targetDialogId = vcDialogId;
        if (isCustomDevice()) {
            if (deviceAppDialogIdMap.get(dialogId) == null) {
                return;
            }
            targetDialogId = deviceAppDialogIdMap.get(dialogId);
            LogHelper.logWithIndex("custom device, map dialogId -> ", targetDialogId, TAG);
        } else {
            if (vcDialogId != dialogId) {
                return;
            }
        }
        // First byte 8 equals MSG_TTS_START, the same request the looper branch builds.
        byte[] country = {8, 0};
        byte[] data = ByteTools.little_intToByte(targetDialogId, 4);
        byte[][] byteArrays = {country, data};
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(74, ByteTools.concatAll(byteArrays));
    }

    /**
     * Same filters and id choice as startPlayAudio(), but the request's first byte is 0xa,
     * matching MSG_TTS_END.
     */
    public void stopPlayAudio(int dialogId) {
        SobLog.d(TAG, "stopPlayAudio ttsDialogId -> " + dialogId);
        SobLog.d(TAG, "MSG_TTS_END--, current dialogId -> " + vcDialogId + "" + dialogId);
        if (textRequestDialogIdMap.contains(dialogId)) {
            LogHelper.logWithIndex("textRequestDialogIdMap contains dialogId, return ", dialogId, TAG);
            return;
        }
        int targetDialogId = vcDialogId;
        if (isCustomDevice()) {
            if (deviceAppDialogIdMap.get(dialogId) == null) {
                return;
            }
            targetDialogId = deviceAppDialogIdMap.get(dialogId);
            LogHelper.logWithIndex("custom device, map dialogId -> ", targetDialogId, TAG);
        } else {
            if (vcDialogId != dialogId) {
                return;
            }
        }
        byte[] country = {0xa, 0};
        byte[] data = ByteTools.little_intToByte(targetDialogId, 4);
        byte[][] byteArrays = {country, data};
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(74, ByteTools.concatAll(byteArrays));
    }

    /**
     * An ArrayList despite its name, so contains() boxes the int and scans the list linearly.
     */
    public List<Integer> textRequestDialogIdMap = new ArrayList<>();
    /**
     * Sends the request with the given id as is; it neither checks nor changes vcDialogId or
     * textRequestDialogIdMap.
     */
    public void textRequest(int dialogId) {
        LogHelper.logWithIndex("textRequest textRequestDialogId -> ", dialogId, TAG);
        // First byte 0x10 equals MSG_TEXT_REQUEST.
        byte[] country = {0x10, 0};
        byte[] data = ByteTools.little_intToByte(dialogId, 4);
        byte[][] byteArrays = {country, data};
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(74, ByteTools.concatAll(byteArrays));
    }

    public void startVoiceChat() {
        startVoiceChat(new VoiceChatStartConfig());
    }

    public void startVoiceChat(VoiceChatStartConfig config) {
        SobLog.d(TAG, "startVoiceChat");
        // Keeps a copy, so later changes to the caller's object do not alter the config that the
        // next MSG_START hands to VoiceChatWs.start().
        startConfig = copyOrDefault(config);
        byte[] data = {0, 0};
        // First byte 0 equals MSG_START; the request carries no dialog id.
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(74, data);
    }

    public int getVcDialogId() {
        return vcDialogId;
    }

    /**
     * A null config yields defaults; only language, target language, prompt vars, location and end
     * window size are carried over, and other fields keep a fresh object's values.
     */
    private VoiceChatStartConfig copyOrDefault(VoiceChatStartConfig config) {
        if (config == null) {
            config = new VoiceChatStartConfig();
        }
        return new VoiceChatStartConfig()
                .setLanguage(config.getLanguage())
                .setTargetLanguage(config.getTargetLanguage())
                .setPromptVars(config.getPromptVars())
                .setLocation(config.getLocation())
                .setEndWindowSize(config.getEndWindowSize());
    }

    public void stopVoiceChat(int dialogId) {
        SobLog.d(TAG, "stopVoiceChat");
        // First byte 6 equals MSG_STOP; the given dialog id follows as 4 little-endian bytes.
        byte[] data = {6, 0};
        byte[] dIdbytes = ByteTools.little_intToByte(dialogId, 4);
        byte[][] byteArrays = {data, dIdbytes};
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(74, ByteTools.concatAll(byteArrays));
        // Interrupts locally right after sending, without waiting for the device's reply, which
        // the MSG_STOP_REP branch handles.
        VoiceChatWs.getInstance().interrupt();
        isStart = false;
    }

}
