/*
 * Bridges a Bluetooth audio device to streaming speech recognition: handMsg posts device messages
 * to a handler on AsrMsgLooperThread, which dispatches them by payload data type. Start messages
 * open record files and start either the shared AsrWsRequest fed with Opus, or a left/right pair
 * fed with PCM that the Opus decoder produces and splitStereoPCM16 deinterleaves. Audio messages
 * buffer Opus up to a size threshold, and stop messages close files and report the saved path.
 * Three IWsAsrCallback objects forward recognition, translation and TTS results to the app
 * callback and echo text to the device. init must run first, or handMsg drops messages.
 */
package com.pellanex.sdk.core.asr;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pellanex.sdk.DebugLogger;
import com.pellanex.sdk.ExceptionLogger;
import com.pellanex.sdk.LogFormatter;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.api.IFileDownLoadCallback;
import com.pellanex.sdk.api.IGetFileCallback;
import com.pellanex.sdk.api.ISpeechProcessingCallback;
import com.pellanex.sdk.api.OnDeviceRecordStateListener;
import com.pellanex.sdk.business.LogHelper;
import com.pellanex.sdk.common.utils.ByteTools;
import com.pellanex.sdk.core.AiAgentSdk;
import com.pellanex.sdk.core.asr.callback.IWsAsrCallback;
import com.pellanex.sdk.core.device.bt.BleMsgManager;
import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.pellanex.sdk.core.device.bt.entity.BlePayload;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.core.opus.BaseOpusDecoder;
import com.pellanex.sdk.req.LanguageType;
import com.pellanex.sdk.req.OpusExtraInfo;
import com.pellanex.sdk.req.TTsFormat;
import com.pellanex.sdk.req.TTsType;
import com.pellanex.sdk.resp.DeviceAudioFile;
import com.pellanex.sdk.utils.SobLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AsrBtDataManager {
    private final String TAG = "AsrBtDataManager";
    /**
     * Created lazily by getInstance without locking; the constructor is public, so a separately
     * constructed object keeps its own state, looper thread and handler.
     */
    private static AsrBtDataManager instance;

    /**
     * Callback for speech processing (ASR) responses.
     */
    private ISpeechProcessingCallback callback;

    /**
     * Callback for file download progress and status.
     */
    private IFileDownLoadCallback iFileDownLoadCallback;

    /**
     * Callback for file retrieval operations.
     */
    private IGetFileCallback fileCallback;

    /**
     * Target language for translation output.
     */
    private String toLanguage = LanguageType.EN_US.getLanguage();

    /**
     * Source language for translation input.
     */
    private String fromLanguage = LanguageType.ZH_CN.getLanguage();

    /**
     * Source language for translation input for left audio channel.
     */
    private String leftFromLanguage = LanguageType.ZH_CN.getLanguage();

    /**
     * Target language for translation output for left audio channel.
     */
    private String leftToLanguage = LanguageType.EN_US.getLanguage();

    /**
     * Source language for translation input for right audio channel.
     */
    private String rightFromLanguage = LanguageType.EN_US.getLanguage();

    /**
     * Target language for translation output for right audio channel.
     */
    private String rightToLanguage = LanguageType.ZH_CN.getLanguage();

    /**
     * indicate if use channel languages for dual channel ASR.
     */
    private boolean useChannelLanguage = false;

    /**
     * Indicates whether audio recording or processing is active.
     */
    private boolean isStart = false;

    /**
     * Cache for incoming opus audio bytes.
     */
    private byte[] fireAudioCache = new byte[]{};

    /**
     * Cache for incoming stereo PCM audio bytes.
     */
    private byte[] fireStereoPCM16Cache = new byte[]{};

    /**
     * Temporary buffer for downloaded file data.
     */
    private byte[] fileAudioB = new byte[]{};

    /**
     * Audio configuration parameters.
     */
    private byte[] audioConfig = new byte[]{};

    /**
     * Thread running the ASR message looper.
     */
    private AsrMsgLooperThread asrMsgLooperThread;

    /**
     * Handler for processing ASR messages.
     */
    private Handler mAsrMsgHandler;

    /**
     * Type of recording currently in progress.
     */
    private int recordType = 0;

    /**
     * Number of audio channels (mono/stereo).
     */
    private int audioChannels = 1;

    /**
     * Size of input Opus packets in bytes.
     */
    private int opusInputPackageSize = 40;

    /**
     * Decoded output size per Opus packet.
     */
    private int opusOutputPackageSize = 320;

    /**
     * Interval for sending audio data in milliseconds.
     */
    private int audioSendIntervalMs = 240;

    /**
     * indicate if TTS is requested after asr.
     */
    private boolean isTTS = false;

    /**
     * indicate if translate after asr.
     */
    private boolean isTranslate = false;

    /**
     * Stored by the full startDeviceRecord overload together with the other TTS settings.
     */
    private float ttsSpeed = 1.0f;

    /**
     * Format and type are read when a start message arrives and passed as getType() and getValue()
     * to every AsrWsRequest.start call; until the full startDeviceRecord overload sets them they
     * stay MP3 and STREAM.
     */
    private TTsFormat tTsFormat = TTsFormat.MP3;

    private TTsType tTsType = TTsType.STREAM;

    /**
     * Decoder for Opus audio stream.
     */
    private BaseOpusDecoder opusDecoder;

    /**
     * Currently downloading audio file metadata.
     */
    private DeviceAudioFile downLoadFile;

    /**
     * Receives onStateChange(recordType, 1) after start messages, onStateChange(recordType, 2)
     * after stop messages and release, onError(recordType, code) when a start reply carries a
     * non-zero code, and onRecorderStatus for positive status-sync codes.
     */
    private OnDeviceRecordStateListener onDeviceRecordStateListener;

    /**
     * Volatile because it is set from caller threads and read on the looper thread when a start
     * message decides whether to create files; when false no stream is opened, recordFilePath
     * stays null and stop reports onStop(null).
     */
    private volatile boolean recordFileSaveEnabled = true;

    /**
     * Written as the last byte of every start request and checked on call-record start messages:
     * only a value of 2 there switches the session to two channels, while record starts stay mono
     * whatever this holds.
     */
    private int mCallChannelCount = 1;

    /**
     * Sets the channel count used for call recording.
     * @param channelCount mono(1)/stereo(2)
     */
    public void setCallChannelCount(int channelCount) {
        // Takes effect on the next start request and the next call-record start message; a running
        // session keeps the channel count it started with.
        mCallChannelCount = channelCount;
    }

    /**
     * Definite recognition segments of the mono session in arrival order; cleared when a session
     * starts and when the mono socket closes.
     */
    private final List<String> ttsTextMap = new ArrayList<>();

    /**
     * Uses the payload's data type as msg.what so handleMessage can switch on it. The handler is
     * assigned inside the looper thread's run, so messages arriving before init, or before that
     * thread has started running, are dropped without notice.
     */
    public void handMsg(BleData bleData){
        if(mAsrMsgHandler!=null){
            Message message = mAsrMsgHandler.obtainMessage(bleData.getBlePayload().getDataType());
            message.obj = bleData;
            mAsrMsgHandler.sendMessage(message);
        }
    }

    /**
     * Replaces any previous decoder and installs a state listener whose methods do nothing; PCM
     * output is attached separately by setPcmDataListener, which each start message calls.
     */
    public void setOpusDecoder(BaseOpusDecoder opusDecoder) {
        this.opusDecoder = opusDecoder;
        this.opusDecoder.setDecoderStateListener(new BaseOpusDecoder.DecoderStateListener() {
            @Override
            public void onDecoderError(int volumeId, int bodyId, int errorCode, String errorMsg) {

            }

            @Override
            public void onDecoderSucceeded(int volumeId, int bodyId) {

            }
        });
    }

    /**
     * Attaches the PCM listener that carries the two-channel path: decoded interleaved stereo PCM
     * is buffered, split per channel and streamed to the left and right recognition requests and
     * files. It must follow setOpusDecoder, otherwise it only logs and returns.
     */
    public void setPcmDataListener(){
        if(this.opusDecoder==null){
            SobLog.d(TAG,"opusDecoder is null");
            return;
        }
        this.opusDecoder.setPCMDataListener(new BaseOpusDecoder.PcmDataListener() {
            @Override
            public void onStereoData(int volumeId, int bodyId, byte[] tPCM16Buffer) {

                // Decoded PCM accumulates here across decode calls until one send interval's worth
                // is buffered.
                fireStereoPCM16Cache = ByteTools.concatAll(fireStereoPCM16Cache, tPCM16Buffer);
                LogFormatter.logFormatted(new StringBuilder("onStereoData-cachePcm-"), fireStereoPCM16Cache.length, TAG);
                // The threshold is one send interval of 16 kHz, 16-bit, two-channel audio at 4
                // bytes per frame: 240 * 16000 / 1000 * 4 = 15360 bytes. Everything buffered,
                // including any excess over the threshold, goes out in one batch.
                if (fireStereoPCM16Cache.length >= audioSendIntervalMs * 16000 / 1000 * 4) {
                    // A null result means the buffer length is not a multiple of 4; the cache is
                    // then kept and retried after the next decode call adds more bytes.
                    byte[][] splitPcm = splitStereoPCM16(fireStereoPCM16Cache);
                    if (splitPcm != null) {

                        // Each half holds half the buffered bytes; the left half goes to the left
                        // request and left PCM file, the right half below to the right ones. A
                        // write failure is only logged, so recognition continues without the file.
                        if (splitPcm[0].length > 0) {
                            if (leftAsrWsRequest != null) {
                                leftAsrWsRequest.data(splitPcm[0]);
                            }
                            // 录制左声道数据
                            try {
                                if (recordFileStreamL != null && splitPcm[0] != null) {
                                    recordFileStreamL.write(splitPcm[0]);
                                }
                            } catch (Exception e) {
                                ExceptionLogger.logError(e, new StringBuilder("write record stream failed"), TAG);
                            }
                        }
                        if (splitPcm[1].length > 0) {
                            if (rightAsrWsRequest != null) {
                                rightAsrWsRequest.data(splitPcm[1]);
                            }
                            // 录制右声道数据
                            try {
                                if (recordFileStreamR != null && splitPcm[1] != null) {
                                    recordFileStreamR.write(splitPcm[1]);
                                }
                            } catch (Exception e) {
                                ExceptionLogger.logError(e, new StringBuilder("write record stream failed"), TAG);
                            }
                        }
                        // Cleared only after a successful split, which keeps a partial-frame
                        // buffer intact for the next attempt.
                        fireStereoPCM16Cache = new byte[]{};
                    }
                    }

                }

            @Override
            public void onIntensityData(int channelCount, float[][] intensityData) {
                // Intensity values reach the app only while a session is active, so decoder output
                // before start or after stop is not reported.
                if (callback!=null&&isStart) {
                    callback.onIntensityData(channelCount,intensityData);
                }
            }
        });
    }

    /**
     * Deinterleaves little-endian 16-bit stereo PCM into two mono arrays, each half the input
     * length, working through the frames in blocks of 1280. For example the 8 bytes L0lo L0hi R0lo
     * R0hi L1lo L1hi R1lo R1hi become left L0lo L0hi L1lo L1hi and right R0lo R0hi R1lo R1hi.
     */
    public static byte[][] splitStereoPCM16(byte[] stereoData) {
        // Null, empty or partial-frame input (length not divisible by 4) yields null, which the
        // caller treats as nothing to send yet.
        if (stereoData == null || stereoData.length == 0 || stereoData.length % 4 != 0) {
            SobLog.d("无效的PCM数据: 长度必须是4的倍数(16位双声道)");
            return null;
        }

        int monoLength = stereoData.length / 2;

        byte[] leftChannel = new byte[monoLength];
        byte[] rightChannel = new byte[monoLength];

        //shortLeft:左声道音频short数据
        //shortRight:右声道音频short数据
        int sampleCount = stereoData.length / 4;

        // Scratch buffers reused for each block; realCount trims the last block, so 3000 frames
        // are handled as 1280, 1280 and 440.
        short[] shortLeft = new short[1280];
        short[] shortRight = new short[1280];
        for (int i = 0; i < sampleCount; i+=1280) {
            int realCount = Math.min(1280,sampleCount - i);
            //byte数组转short数组
            for (int j = 0; j < realCount; j++) {
                int index = (i+j) * 4;
                // The low byte is masked to stop sign extension and the high byte keeps its sign,
                // so the cast gives the signed sample; converting back below reproduces the same
                // two bytes.
                short left = (short) ((stereoData[index] & 0xFF) | (stereoData[index + 1] << 8));
                short right = (short) ((stereoData[index + 2] & 0xFF) | (stereoData[index + 3] << 8));
                shortLeft[j] = left;
                shortRight[j] = right;
            }

            //short数组转byte数组
            for (int j = 0; j < realCount; j++) {
                // Frame index i+j maps to byte offset 2*(i+j) in the mono arrays, half its offset
                // 4*(i+j) in the stereo input.
                int shortIndex = (i+j) * 2;
                leftChannel[shortIndex] = (byte) (shortLeft[j] & 0xFF);
                leftChannel[shortIndex + 1] = (byte) ((shortLeft[j] >> 8) & 0xFF);
                rightChannel[shortIndex] = (byte) (shortRight[j] & 0xFF);
                rightChannel[shortIndex + 1] = (byte) ((shortRight[j] >> 8) & 0xFF);
            }
        }

        return new byte[][]{leftChannel, rightChannel};

    }

    /**
     * Thread owning the Looper on which all device messages are handled one at a time; the
     * constants are the payload data types handleMessage switches on.
     */
    public class AsrMsgLooperThread extends Thread{
        /**
         * Request builders in the outer class put 0 or 12 (start), 2, 14 or 50 (stop) and 20
         * (download) in the first payload byte; cases for the REP and RESPONSE values below are
         * never answered back to the device.
         */
        public static final int MSG_START_RECORD = 0;
        public static final int MSG_START_RECORD_REP = 1;
        public static final int MSG_STOP_RECORD = 2;
        public static final int MSG_STOP_RECORD_REP = 3;
        public static final int MSG_START_TRANSLATE = 8;
        public static final int MSG_STOP_TRANSLATE = 10;
        public static final int MSG_GET_STATE = 26;
        public static final int MSG_START_A2DP_TRANSLATE = 48;                // 开启蓝牙安卓侧翻译
        public static final  int MSG_START_A2DP_TRANSLATE_RESPONSE = 49;
        public static final  int MSG_STOP_A2DP_TRANSLATE = 50;                  // 关闭蓝牙安卓侧翻译
        public static final  int MSG_STOP_A2DP_TRANSLATE_RESPONSE = 51;
        public static final int MSG_STATUS_SYNC = 52;
        public static final int MSG_STATUS_SYNC_REP = 53;
        public  static final int MSG_START_CALL_RECORD = 12;
        public  static final int MSG_START_CALL_RECORD_REP = 13;
        public static  final int MSG_STOP_CALL_RECORD = 14;
        public static  final int MSG_STOP_CALL_RECORD_REP = 15;
        public static final int MSG_DOWNLOAD_FILE = 20;
        public static final int MSG_DOWNLOAD_FILE_REP = 21;
        public static final int MSG_DOWNLOAD_END = 22;
        public static final int MSG_DOWNLOAD_END_REP = 23;
        public static final int MSG_AUDIO_DATA = 24;
        public static final int MSG_GET_DEVICE_RECORD = 30;
        public static final int MSG_GET_DEVICE_RECORD_REP = 31;
        public static final int MSG_DOWNLOAD_FILE_DATA = 32;
        public static final int MSG_DOWNLOAD_REP = 33;

        private AsrMsgLooperThread() {
        }

        private String bytesToHex(byte[] bytes) {
            if(bytes==null) return "null";
            StringBuilder hexString = new StringBuilder();
            for (byte b : bytes) {
                hexString.append(String.format("", b));
            }
            return hexString.toString().trim();
        }

        @Override
        public void run() {
            // Looper.prepare must come before creating the Handler, because the no-argument
            // Handler binds to the current thread's looper and throws when there is none.
            Looper.prepare();
            // Assigned to the outer field that handMsg reads, so handMsg can only post once this
            // line has run on the looper thread.
            mAsrMsgHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    BleData bleData = (BleData) msg.obj;
                    BlePayload blePayload = bleData.getBlePayload();
                    // data stays null when the payload is null; the start and status-sync cases
                    // check for that, while the other cases index it directly.
                    byte[] data = null;
                    if(blePayload!=null){
                        data = blePayload.getDatas();
                    }
                    switch (msg.what){
                        case MSG_START_RECORD:
                        case MSG_START_RECORD_REP:
                        case MSG_START_CALL_RECORD:
                        case MSG_START_CALL_RECORD_REP:
                        case MSG_START_A2DP_TRANSLATE_RESPONSE:

                            SobLog.d(TAG,"MSG_START_RECORD---");
                            // Both caches are emptied so audio buffered before this start,
                            // including Opus that arrived while no session ran, is not sent with
                            // the new session.
                            fireAudioCache=new byte[]{};
                            fireStereoPCM16Cache = new byte[]{};
                            // Answer payload: byte 0 is 1 for record starts and 13 for call-record
                            // starts; byte 1 is 0 when the shared AsrWsRequest is not started, 2
                            // when it is, and 3 when the client lacks authentication.
                            byte[] startRespon = new byte[2];
                            setPcmDataListener();
                            // recordType becomes 1 for a record start and its reply, 2 for a
                            // call-record start and its reply, and 3 for the A2DP translate
                            // response.
                            if(msg.what==MSG_START_RECORD)
                            { startRespon[0] = 1;
                                recordType = 1;
                            }
                            else if(msg.what==MSG_START_CALL_RECORD || msg.what==MSG_START_CALL_RECORD_REP)
                            { startRespon[0] = 13;
                                recordType = 2;
                            }
                            else if(msg.what==MSG_START_A2DP_TRANSLATE_RESPONSE) {
                                recordType = 3;
                            }
                            else
                            {   recordType = 1;
                            }
                            startRespon[1] = (byte) ((!AsrWsRequest.getInstance().isStart()?0:2)&0xFF);
                            // Replies carry a result code in byte 1; non-zero codes go to onError
                            // and the handler returns before any state change, answer or
                            // onStateChange. On success the first byte is dropped so the layout
                            // matches device-initiated starts: reply [1,0,1,2,40,64,1] becomes
                            // [0,1,2,40,64,1], and byte 1 again holds the start flag.
                            if(msg.what== MSG_START_RECORD_REP || msg.what==MSG_START_CALL_RECORD_REP || msg.what==MSG_START_A2DP_TRANSLATE_RESPONSE) {
                                int respacode = ByteTools.byte2Int(data[1]);
                                if(respacode!=0){
                                    if(onDeviceRecordStateListener!=null){
                                        onDeviceRecordStateListener.onError(recordType,respacode);
                                    }
                                    return;
                                }
                                byte[] bytes0 = new byte[]{data[1]};
                                byte[] bytesFinal = new byte[data.length - 2];
                                System.arraycopy(data, 2, bytesFinal, 0, bytesFinal.length);
                                data = ByteTools.concatAll(bytes0,bytesFinal);
                            }

                            // Sessions start only for an authenticated client; otherwise the
                            // answer reports status 3 and nothing is started, though
                            // onStateChange(recordType, 1) still fires below.
                            if (StarBurstSdk.getInstance().getClientApi().hasAuthentication()) {
                                // A session starts only when byte 1 is 1; other values skip setup
                                // yet still send the answer and fire onStateChange.
                                if(data!=null&&data.length>1&& ByteTools.byte2Int(data[1])==1) {

                                    ttsTextMap.clear();

                                    // Byte 2 is the decode mode (1 or 2 set decodeOpus), byte 3
                                    // the Opus input packet size and bytes 4-5 the little-endian
                                    // decoded size, so at least six bytes are read. For example
                                    // 40, 64, 1 give 40 and 320, the same as the field defaults.
                                    int decodeOpusIndex = ByteTools.byte2Int(data[2]);
                                    boolean decodeOpus = decodeOpusIndex==1||decodeOpusIndex==2;
                                    int opusInputPackageSize1 = ByteTools.byte2Int(data[3]);
                                    int opusOutputPackageSize1 = 0;
                                    byte[] opsusOutputPackageSizeB = new byte[2];
                                    System.arraycopy(data,4,opsusOutputPackageSizeB,0,opsusOutputPackageSizeB.length);
                                    opusOutputPackageSize1 = ByteTools.little_bytesToInt(opsusOutputPackageSizeB);

                                    // Every session starts mono; only a call-record start or its
                                    // reply with mCallChannelCount 2 switches to two channels.
                                    audioChannels = 1;
                                    opusInputPackageSize = opusInputPackageSize1;
                                    opusOutputPackageSize = opusOutputPackageSize1;

                                    // 当为通话录音，且设备通达通达为2时，双声道录音
                                    if((msg.what== MSG_START_CALL_RECORD || msg.what==MSG_START_CALL_RECORD_REP) && mCallChannelCount ==2){
                                        audioChannels = 2;
                                    }
                                    SobLog.d(TAG,"current audio channels = " + audioChannels);
                                    // 创建录音文件并初始化文件流（支持声道ASR开启状态下保存录音文件）
                                    recordFilePath = null;
                                    // Paths and streams are cleared so that, when saving is
                                    // disabled or file creation fails, stop finds them null and
                                    // reports onStop(null).
                                    recordFilePathL = null;
                                    recordFilePathR = null;
                                    recordFileStream = null;
                                    recordFileStreamL = null;
                                    recordFileStreamR = null;

                                    // 仅在开启录音文件保存时创建文件流，避免产生空文件
                                    if (recordFileSaveEnabled) {
                                        // Both the outer and inner catch only log; a failure
                                        // partway leaves the remaining streams null, and every
                                        // writer checks for null before writing.
                                        try {
                                            // Names use local time to the second and streams open
                                            // in append mode, so two sessions started within the
                                            // same second share the left and right files, and the
                                            // raw file too when no savePath is given.
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                                            String saveDir = AiAgentSdk.getInstance().getSdkPath() + "cache/";
                                            String timestamp = sdf.format(new Date());
                                            new File(saveDir).mkdirs(); // 确保目录存在
                                            try {
                                                // A path given to startDeviceRecord replaces only
                                                // the raw Opus file; the left and right PCM files
                                                // always go to the SDK cache directory. Missing
                                                // parent folders are created first.
                                                if (TextUtils.isEmpty(savePath)) {
                                                    recordFilePath = saveDir + timestamp + "_raw.opus";
                                                } else {
                                                    recordFilePath = savePath;
                                                }
                                                File recordFile = new File(recordFilePath);
                                                File parent = recordFile.getParentFile();
                                                if (parent != null && !parent.exists()) {
                                                    parent.mkdirs();
                                                }
                                                recordFileStream = new FileOutputStream(recordFilePath, true);

                                                // In two-channel sessions the raw file still
                                                // receives the Opus stream, while the left and right
                                                // files receive the split PCM written by the PCM
                                                // listener.
                                                if (audioChannels == 2) {
                                                    recordFilePathL = saveDir + timestamp + "_left.pcm";
                                                    recordFilePathR = saveDir + timestamp + "_right.pcm";
                                                    recordFileStreamL = new FileOutputStream(recordFilePathL, true);
                                                    recordFileStreamR = new FileOutputStream(recordFilePathR, true);
                                                }
                                                SobLog.d(TAG, "record files created: " + recordFilePath);
                                            } catch (Exception e) {
                                                ExceptionLogger.logError(e, new StringBuilder("file create failed"), TAG);
                                            }
                                        } catch (Exception e) {
                                            ExceptionLogger.logError(e, new StringBuilder("file create failed"), TAG);
                                        }
                                    } else {
                                        SobLog.d(TAG, "record file save disabled");
                                    }

                                    OpusExtraInfo extraInfo = new OpusExtraInfo();
                                    extraInfo.setDecodeOpus(decodeOpus);
                                    extraInfo.setOpusInputPackageSize(opusInputPackageSize1);
                                    extraInfo.setOpusOutputPackageSize(opusOutputPackageSize1);
                                    // Mono: the shared AsrWsRequest receives Opus directly
                                    // (formats raw and opus) with translation on when isTranslate
                                    // is set or the session is an A2DP translate; the delta caches
                                    // are reset so the first translation is sent whole.
                                    if (audioChannels == 1) {
                                        SobLog.d(TAG, "extraInfo--" + new Gson().toJson(extraInfo));
                                        asrCache = "";
                                        transCache = "";
                                        SobLog.d(TAG, "recordType1 = " + recordType);
                                        AsrWsRequest.getInstance().start(isTranslate||recordType==3,fromLanguage, toLanguage,
                                                isTTS,tTsType.getValue(),tTsFormat.getType(),
                                                null,"raw","opus",
                                                extraInfo,iWsAsrCallback);

                                        // 保存配置参数
                                        audioConfig = new byte[data.length - 1];
                                        // audioConfig keeps the payload from byte 1 on (start
                                        // flag, decode mode, packet sizes and any trailing bytes)
                                        // and is returned by getAudioConfig until stop or release
                                        // clears it.
                                        System.arraycopy(data, 1, audioConfig, 0, audioConfig.length);
                                    } else {
                                        SobLog.d(TAG, "audioChannels--" + audioChannels);
                                        // The channel requests are created once and reused by
                                        // later sessions; they receive decoded PCM, hence formats
                                        // raw and raw, and report through the left and right
                                        // callbacks.
                                        if (leftAsrWsRequest == null) {
                                            leftAsrWsRequest = AsrWsRequest.createNewInstance();
                                        }

                                        if (rightAsrWsRequest == null) {
                                            rightAsrWsRequest = AsrWsRequest.createNewInstance();
                                        }

                                        // Each ternary yields the same value for either
                                        // isTranslate, so the pair depends only on
                                        // useChannelLanguage: the per-channel languages once
                                        // setTranslateLanForChannels has run, otherwise the shared
                                        // from/to pair for both channels.
                                        String leftFrom = isTranslate ? (useChannelLanguage ? leftFromLanguage : fromLanguage) : (useChannelLanguage ? leftFromLanguage : fromLanguage);
                                        String leftTo = isTranslate ? (useChannelLanguage ? leftToLanguage : toLanguage) : (useChannelLanguage ? leftToLanguage : toLanguage);
                                        String rightFrom = isTranslate ? (useChannelLanguage ? rightFromLanguage : fromLanguage) : (useChannelLanguage ? rightFromLanguage : fromLanguage);
                                        String rightTo = isTranslate ? (useChannelLanguage ? rightToLanguage : toLanguage) : (useChannelLanguage ? rightToLanguage : toLanguage);

                                        leftAsrWsRequest.start(isTranslate||recordType==3,leftFrom, leftTo,
                                                isTTS,tTsType.getValue(),tTsFormat.getType(),
                                                null,"raw","raw",
                                                extraInfo,iWsAsrCallbackLeft);

                                        rightAsrWsRequest.start(isTranslate||recordType==3,rightFrom, rightTo,
                                                isTTS,tTsType.getValue(),tTsFormat.getType(),
                                                null,"raw","raw",
                                                extraInfo,iWsAsrCallbackRight);

                                        // For a call-record start audioConfig is the payload from
                                        // byte 1 on, as in mono; for the reply, already shifted
                                        // above, it starts at byte 2, one byte further in. A2DP
                                        // responses never reach here because they stay mono.
                                        if (msg.what == MSG_START_CALL_RECORD && data.length >= 2) {
                                            audioConfig = new byte[data.length - 1];
                                            System.arraycopy(data, 1, audioConfig, 0, audioConfig.length);
                                            DebugLogger.logMessage(new StringBuilder("MSG_START_CALL_RECORD-- "), bytesToHex(audioConfig), TAG);
                                        } else if (msg.what == MSG_START_CALL_RECORD_REP && data.length >= 2) {
                                            audioConfig = new byte[data.length - 2];
                                            System.arraycopy(data, 2, audioConfig, 0, audioConfig.length);
                                            DebugLogger.logMessage(new StringBuilder("MSG_START_CALL_RECORD_REP-- "), bytesToHex(audioConfig), TAG);
                                        }
                                    }
                                    // Set last, so audio messages handled before this point are
                                    // cached but neither written to file nor forwarded.
                                    isStart = true;
                                }



                            } else {
                                startRespon[1] = 3;
                                SobLog.d(TAG,"not connect--");
                            }

                            // Only device-initiated starts are answered; replies to this class's
                            // own requests are not acknowledged.
                            if(msg.what!= MSG_START_RECORD_REP && msg.what!=MSG_START_CALL_RECORD_REP && msg.what!=MSG_START_A2DP_TRANSLATE_RESPONSE)
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(72, bleData.getHeader().getMsgId(),startRespon);
                            // Fires for every start message that got this far, including those
                            // where authentication or the start flag prevented a session.
                            if(onDeviceRecordStateListener!=null){
                                onDeviceRecordStateListener.onStateChange(recordType,1);
                            }
                            break;
                        case MSG_STOP_RECORD:
                        case MSG_STOP_RECORD_REP:
                        case MSG_STOP_CALL_RECORD:
                        case MSG_STOP_CALL_RECORD_REP:
                        case MSG_STOP_A2DP_TRANSLATE_RESPONSE:
                            // Mono flushes the Opus tail that did not reach the send threshold
                            // before the session stops; in two-channel sessions that tail, and any
                            // PCM not yet split, is not sent.
                            if (isStart && audioChannels == 1 && fireAudioCache.length > 0) {
                                AsrWsRequest.getInstance().data(fireAudioCache);
                            }
                            fireAudioCache = new byte[]{};

                            // Answer payload: byte 0 is 3 for record stops and 15 for call-record
                            // stops, byte 1 is always 0.
                            byte[] respStop = new byte[2];
                            respStop[0] = 3;
                            if(msg.what==MSG_STOP_RECORD)
                            { respStop[0] = 3;
                                recordType = 1;
                            }
                            else if(msg.what==MSG_STOP_CALL_RECORD || msg.what==MSG_STOP_CALL_RECORD_REP)
                            {   respStop[0] = 15;
                                recordType = 2;
                            }
                            else if(msg.what==MSG_STOP_A2DP_TRANSLATE_RESPONSE)
                            {   recordType = 3;
                            }
                            else
                            {   recordType = 1;
                            }
                            respStop[1] = 0;
                            // As with starts, only device-initiated stops are answered.
                            if(msg.what!=MSG_STOP_RECORD_REP && msg.what!=MSG_STOP_CALL_RECORD_REP && msg.what!=MSG_STOP_A2DP_TRANSLATE_RESPONSE)
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(72, bleData.getHeader().getMsgId(),respStop);

                            SobLog.d(TAG,"MSG_STOP_RECORD---"+isStart+"recordType = " + recordType);
                            // Files are closed and results reported only when a session was
                            // running; a stop without one just reports onStop(null).
                            if(isStart){
                                isStart = false;
                                // 关闭文件输出流
                                try {
                                    if (audioChannels == 1) {
                                        if (recordFileStream != null) {
                                            recordFileStream.flush();
                                            recordFileStream.close();
                                            recordFileStream = null;
                                        }
                                    } else {
                                        if (recordFileStream != null) {
                                            recordFileStream.flush();
                                            recordFileStream.close();
                                            recordFileStream = null;
                                        }
                                        if (recordFileStreamL != null) {
                                            recordFileStreamL.flush();
                                            recordFileStreamL.close();
                                            recordFileStreamL = null;
                                        }
                                        if (recordFileStreamR != null) {
                                            recordFileStreamR.flush();
                                            recordFileStreamR.close();
                                            recordFileStreamR = null;
                                        }
                                    }
                                } catch (Exception e) {
                                    SobLog.d(TAG, "close record file error" + e.getMessage());
                                } finally {
                                    // savePath is cleared even if closing failed, so the next
                                    // start without a path falls back to a timestamped cache file.
                                    savePath = null;
                                }

                                // 如果录音文件保存被禁用，recordFilePath为null，跳过文件存在性检查
                                if (recordFileSaveEnabled && !TextUtils.isEmpty(recordFilePath)) {
                                    File recordFile = new File(recordFilePath);
                                    if (recordFile.exists() && recordFile.length() > 0) {
                                        if(callback!=null){
                                            callback.onStop(recordFilePath);
                                            SobLog.d(TAG,"onFileSaved = " + recordFilePath);
                                            callback.onFileSaved(recordFilePath);
                                        }
                                    } else {
                                        if(callback!=null){
                                            callback.onStop(null);
                                            SobLog.d(TAG,"onFileSaved = " + null);
                                            callback.onFileSaved(null);
                                        }
                                    }
                                } else if(callback!=null){
                                    callback.onStop(null);
                                }

                                // All three requests are stopped whatever the channel count; the
                                // channel requests stay allocated for reuse by the next
                                // two-channel session.
                                AsrWsRequest.getInstance().stop();
                                if(leftAsrWsRequest!=null){
                                    leftAsrWsRequest.stop();
                                }
                                if (rightAsrWsRequest!=null){
                                    rightAsrWsRequest.stop();
                                }
                            }else if(callback!=null){
                                callback.onStop(null);
                            }
                            // Cleared on every stop so getAudioConfig returns an empty array
                            // between sessions.
                            audioConfig = new byte[]{};

                            if(onDeviceRecordStateListener!=null){
                                onDeviceRecordStateListener.onStateChange(recordType,2);
                            }
                            break;
                        case MSG_START_TRANSLATE:
                            SobLog.d(TAG,"MSG_START_TRANSLATE---");
                            // Translate start is only acknowledged with an empty payload; sessions
                            // start from the start-record cases.
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(72, bleData.getHeader().getMsgId(),new byte[]{});
                            break;
                        case MSG_STOP_TRANSLATE:
                            SobLog.d(TAG,"MSG_STOP_TRANSLATE---");
                            AsrWsRequest.getInstance().isStart();

                            // Answer bytes 11 and 0; no session is stopped by this case.
                            byte[] respStopTr = new byte[2];
                            respStopTr[0] = 11;
                            respStopTr[1] = 0;
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(72, bleData.getHeader().getMsgId(),respStopTr);
                            break;
                        case MSG_GET_STATE:
                            // Logged only; no answer is sent.
                            SobLog.d(TAG,"MSG_GET_STATE---");
                            break;
                        case MSG_GET_DEVICE_RECORD_REP:
                            // Reply layout: byte 1 result code, byte 2 channel, bytes 3-6 a
                            // little-endian value handed to onFileSend, byte 7 file type, bytes
                            // 8-9 little-endian entry count, entries from byte 10. Non-zero codes
                            // go to fileCallback.onError.
                            int code = ByteTools.byte2Int(data[1]);
                            if(code==0){
                                int fileChannel = ByteTools.byte2Int(data[2]);
                                byte[] sizeB = new byte[4];
                                System.arraycopy(data,3,sizeB,0,4);
                                int fileType = ByteTools.byte2Int(data[7]);

                                byte[] sizeB2 = new byte[2];
                                System.arraycopy(data,8,sizeB2,0,2);
                                int size = ByteTools.little_bytesToInt(sizeB2);
                                SobLog.d(TAG,"size--"+size);
                                List<DeviceAudioFile> audioFiles = new ArrayList<>();
                                if(size>0){
                                    byte[] fileData = new byte[data.length-10];
                                    System.arraycopy(data,10,fileData,0,fileData.length);
                                    SobLog.d(TAG,"fileData--"+fileData.length);
                                    int tempLen = 0;
                                    // Each entry is a one-byte name length, the name, then a
                                    // 4-byte little-endian size; tempLen advances by 1 + 4 +
                                    // nameLen, so a 6-byte name moves it 11 bytes.
                                    for (int i = 0; i < size; i++) {
                                        SobLog.d(TAG,"tempLen--"+tempLen);
                                        int nameLen = fileData[tempLen] ;
                                        LogHelper.logWithIndex("nameLength--", nameLen,TAG);
                                        byte[] nameB = new byte[nameLen];
                                        System.arraycopy(fileData,tempLen+1,nameB,0,nameB.length);

                                        byte[] fileSizeB = new byte[4];
                                        System.arraycopy(fileData,tempLen+nameLen+1,fileSizeB,0,fileSizeB.length);

                                        String name = ByteTools.getString(nameB,"UTF8");
                                        SobLog.d(TAG,"nameB--"+ByteTools.byteArrToHex(nameB)+"--"+fileType);
                                        // For file type 1 the name bytes are an identifier: the
                                        // displayed name is their unsigned integer value and the
                                        // raw bytes are kept as fileId, which downLoadFile sends
                                        // back instead of the name.
                                        if(fileType==1){
                                            name = String.format("%d", ByteTools.byteArrayToUnsignedInt(nameB));
                                        }
                                        SobLog.d(TAG,"name="+name);
                                        int fileSize = ByteTools.little_bytesToInt(fileSizeB);

                                         DeviceAudioFile audioFile = new DeviceAudioFile(name, fileSize);
                                        String filePath = AiAgentSdk.getInstance().getSdkPath() + "device/" + name + ".opus";
                                         File file = new File(filePath);
                                        file.exists();
                                        audioFile.setFileType(fileType);
                                        if(fileType==1){
                                            audioFile.setFileId(nameB);
                                        }
                                         audioFile.setFileChannel(fileChannel);
                                        audioFiles.add(audioFile);
                                        tempLen += 5;
                                        tempLen += nameLen;

                                    }
                                }
                                SobLog.d(TAG,"audioFiles--"+new Gson().toJson(audioFiles));
                                if(fileCallback!=null){
                                    // Called even when the entry count is 0, with an empty list.
                                    fileCallback.onFileSend(ByteTools.little_bytesToInt(sizeB),audioFiles);
                                }
                            }
                            else {
                                if(fileCallback!=null){
                                    fileCallback.onError(code);
                                }
                            }

                            break;
                        case MSG_DOWNLOAD_END:
                        case MSG_DOWNLOAD_END_REP:
                            // Byte 1 is the result; on 0 the accumulated chunks are written
                            // through saveFile. Because saveFile returns either a path or an error
                            // message, status 2 is reported only for a path under the SDK
                            // directory, so a failure, or a custom savePath elsewhere, reports 3.
                            int downLoadRespa = ByteTools.byte2Int(data[1]);
                            LogHelper.logWithIndex("MSG_DOWNLOAD_END--", downLoadRespa,TAG);
                            if(downLoadRespa ==0){

                                String filePath = saveFile(fileAudioB,1);
                                if(iFileDownLoadCallback!=null){
                                     iFileDownLoadCallback.onStatusChange(filePath.startsWith(AiAgentSdk.getInstance().getSdkPath())?2:3,filePath);
                                }
                            }
                            else {
                                if(iFileDownLoadCallback!=null){
                                    iFileDownLoadCallback.onStatusChange(3,""+downLoadRespa);
                                }
                            }
                            // Only the device-initiated end is answered and clears the buffer and
                            // the pending file; the reply variant leaves both in place.
                            if(msg.what== MSG_DOWNLOAD_END){
                                BleMsgManager.getInstance().sendAnswerMsgNoEncryption(72, bleData.getHeader().getMsgId(),new byte[]{});
                                fileAudioB = new byte[]{};
                                downLoadFile = null;
                            }
                            break;
                        case MSG_DOWNLOAD_FILE_REP:
                            // The download reply resets the chunk buffer and reports status 1; no
                            // result code in the reply is inspected.
                            fileAudioB = new byte[]{};
                            if(iFileDownLoadCallback!=null){
                                iFileDownLoadCallback.onStatusChange(1, "DOWNLOADING");
                            }
                            break;
                        case MSG_AUDIO_DATA:
                            SobLog.d(TAG,"MSG_AUDIO_DATA---"+isStart);
                            // Audio payloads carry Opus after one leading byte.
                            byte[] audio = new byte[data.length-1];
                            System.arraycopy(data,1,audio,0,audio.length);
                            LogFormatter.logFormatted(new StringBuilder("MSG_AUDIO_DATA-all--"), fireAudioCache.length, TAG);
                            // Only the raw file write depends on isStart; bytes are cached either
                            // way, and the next start discards whatever piled up.
                            if(isStart){

                                try {
                                    if (recordFileStream != null) {
                                        recordFileStream.write(audio);
                                    }
                                } catch (Exception e) {
                                    ExceptionLogger.logError(e, new StringBuilder("write record stream failed"), TAG);
                                }
                            }

                            fireAudioCache = ByteTools.addBytes(fireAudioCache,audio);
                            int opusInputPackgeSize = AsrBtDataManager.this.opusInputPackageSize;
                            int opusOutputPackgeSize = AsrBtDataManager.this.opusOutputPackageSize;
                            int pcmToOpusRate = 16;


                            // pcmToOpusRate is decoded bytes per Opus byte: with 40-byte packets
                            // decoding to 320 samples of 2 bytes, 320 * 2 / 40 = 16. A zero input
                            // size keeps the default 16.
                            if(opusInputPackgeSize!=0)
                            { pcmToOpusRate =opusOutputPackgeSize*2/opusInputPackgeSize;
                            }

                            // PCM bytes per send interval (16 kHz, 16 bit) for all channels
                            int pcmThresholdSize = audioChannels * (audioSendIntervalMs * 16000 / 1000 * 2);
                            // With the defaults the mono PCM threshold is 240 * 16 * 2 = 7680
                            // bytes, so 7680 / 16 = 480 Opus bytes, twelve 40-byte packets; two
                            // channels give 960, which the stereo branch doubles to 1920.
                            int opusThresholdSize = pcmThresholdSize/pcmToOpusRate;

                            SobLog.d(TAG,"audioChannels--"+ audioChannels);
                            SobLog.d(TAG,"audioSendIntervalMs--"+ audioSendIntervalMs);
                            SobLog.d(TAG,"opusInputPackageSize--"+ opusInputPackageSize);
                            SobLog.d(TAG,"opusOutputPackageSize--"+ opusOutputPackageSize);
                            SobLog.d(TAG,"pcmToOpusRate--"+ pcmToOpusRate);
                            SobLog.d(TAG,"pcmThresholdSize--"+ pcmThresholdSize);
                            SobLog.d(TAG,"opusThresholdSize--"+ opusThresholdSize);
                            if(audioChannels == 1){
                                // Mono sends the buffered Opus to the shared request and also
                                // decodes it as one 16 kHz channel, whose output reaches the PCM
                                // listener set at start; the buffer is then emptied whether or not
                                // a decoder exists.
                                if(fireAudioCache.length>=opusThresholdSize && isStart){
                                    AsrWsRequest.getInstance().data(fireAudioCache);
                                    BaseOpusDecoder.DecoderConfig config = new BaseOpusDecoder.DecoderConfig();
                                    config.sampleRate = 16000;
                                    config.numChannels = 1;
                                    config.encodedFrameLength = opusInputPackageSize;
                                    config.originalSamplesPerFrame = opusOutputPackageSize;
                                    if(opusDecoder != null){
                                        SobLog.d(TAG,"MSG_AUDIO_DATA-录音单声道解码");
                                        opusDecoder.decode(config,1,1,fireAudioCache);
                                    }
                                    fireAudioCache = new byte[]{};
                                }
                            }else {
                                // Two channels send nothing directly: the decoder's stereo output
                                // reaches the channel requests through onStereoData.
                                if(fireAudioCache.length>=opusThresholdSize*2 && isStart){
                                    BaseOpusDecoder.DecoderConfig config = new BaseOpusDecoder.DecoderConfig();
                                    config.sampleRate = 16000;
                                    config.numChannels = 2;
                                    config.encodedFrameLength = opusInputPackageSize;
                                    config.originalSamplesPerFrame = opusOutputPackageSize;
                                    if(opusDecoder != null){
                                        SobLog.d(TAG,"");
                                        opusDecoder.decode(config,1,1,fireAudioCache);
                                    }else if(callback!=null) {
                                        callback.onError(2001, "opusDecoder is null");
                                    }
                                    fireAudioCache = new byte[]{};

                                }
                            }
                            break;
                        case MSG_STATUS_SYNC:
                            // Byte 1 is the device status code, -1 when absent; the message is
                            // always answered, and only positive codes reach onRecorderStatus.
                            int statusCode = -1;
                            if (data != null && data.length > 1) {
                                statusCode = ByteTools.byte2Int(data[1]);
                            }
                            LogHelper.logWithIndex("MSG_STATUS_SYNC---device state code = ", statusCode, TAG);
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(72, bleData.getHeader().getMsgId(), new byte[]{});
                            if (statusCode > 0 && onDeviceRecordStateListener != null) {
                                onDeviceRecordStateListener.onRecorderStatus(1, statusCode);
                            }
                            break;
                        case MSG_DOWNLOAD_FILE_DATA:
                            // Chunks arriving with no download pending are ignored and left
                            // unacknowledged.
                            if(downLoadFile==null){
                                SobLog.d(TAG,"MSG_DOWNLOAD_FILE_DATA-downLoadFile is null-");
                                return;
                            }
                            // Chunk layout: bytes 1-2 little-endian sequence number, bytes 3-4
                            // offset, data from byte 5.
                            byte[] sequenceNumberB = new byte[2];
                            System.arraycopy(data,1,sequenceNumberB,0,sequenceNumberB.length);
                            ByteTools.little_bytesToInt(sequenceNumberB);

                            byte[] offsetB = new byte[2];
                            System.arraycopy(data,3,offsetB,0,offsetB.length);
                            ByteTools.little_bytesToInt(offsetB);

                            byte[] fileData = new byte[data.length-5];
                            System.arraycopy(data,5,fileData,0,fileData.length);
                            SobLog.d(TAG,"MSG_DOWNLOAD_FILE_DATA-fileData-"+fileData.length);
                            // Only chunks whose length is a multiple of 40 are appended and
                            // counted toward progress; others are still acknowledged below.
                            if(fileData.length%40==0)
                            { fileAudioB = ByteTools.concatAll(fileAudioB, fileData);
                                // Progress is buffered bytes over the expected size, so 4000 of
                                // 16000 bytes gives 25.
                                float pf = fileAudioB.length/(float) downLoadFile.getFileSize();
                                SobLog.d(TAG,"MSG_DOWNLOAD_FILE_DATA-pf-"+pf);
                                int progress = (int) (pf*100);
                                LogHelper.logWithIndex("MSG_DOWNLOAD_FILE_DATA-progress-", progress,TAG);
                                if(iFileDownLoadCallback!=null){
                                    iFileDownLoadCallback.onProgressChange(progress);
                                }
                            }

                            // The acknowledgement echoes the two sequence-number bytes.
                            byte[] ack = ByteTools.concatAll(new byte[]{}, sequenceNumberB);
                            BleMsgManager.getInstance().sendAnswerMsgNoEncryption(72, bleData.getHeader().getMsgId(),ack);
                            break;
                    }

                }
            };
            // Blocks for the life of the thread, handling queued messages in order until the
            // looper quits.
            Looper.loop();
        }
    }

    public AsrBtDataManager(){

    }
    /**
     * Lazy initialization with no locking; the first call creates the instance, which init then
     * gives its looper thread.
     */
    public static AsrBtDataManager getInstance(){
        if(instance==null){
            instance = new AsrBtDataManager();
        }
        return instance;
    }
    /**
     * Starts the looper thread once; repeated calls reuse it. The handler appears only when that
     * thread runs, so handMsg may drop messages sent immediately afterwards.
     */
    public void init(){
        if(asrMsgLooperThread==null){
            asrMsgLooperThread = new AsrMsgLooperThread();
            asrMsgLooperThread.start();
        }
    }

    /**
     * Returns the field itself, so callers share the array; it is replaced, not modified, when a
     * session starts or stops.
     */
    public byte[] getAudioConfig() {
        return audioConfig;
    }

    /**
     * Tears down from the calling thread rather than the looper: fails any pending download with
     * status 3, closes files and reports the path as the stop message does, stops the shared
     * AsrWsRequest, and fires onStateChange(recordType, 2) even when nothing was running.
     */
    public void release() {
        if(downLoadFile!=null){
            if(iFileDownLoadCallback!=null){
                 iFileDownLoadCallback.onStatusChange(3,"device disconnect");
            }
            downLoadFile = null;
            fileAudioB = new byte[]{};
        }

        if(isStart){
            isStart = false;
            // 关闭文件输出流
            try {
                // 根据声道数决定关闭哪些文件流
                if (audioChannels == 1) {
                    if (recordFileStream != null) {
                        recordFileStream.flush();
                        recordFileStream.close();
                        recordFileStream = null;
                    }
                } else {
                    // 双声道
                    if (recordFileStream != null) {
                        recordFileStream.flush();
                        recordFileStream.close();
                        recordFileStream = null;
                    }
                    if (recordFileStreamL != null) {
                        recordFileStreamL.flush();
                        recordFileStreamL.close();
                        recordFileStreamL = null;
                    }
                    if (recordFileStreamR != null) {
                        recordFileStreamR.flush();
                        recordFileStreamR.close();
                        recordFileStreamR = null;
                    }
                }
            } catch (Exception e) {
                ExceptionLogger.logError(e, new StringBuilder("close record file error"), TAG);
            }

            // 检查文件是否存在，避免FileNotFoundException
            File recordFile = TextUtils.isEmpty(recordFilePath) ? null : new File(recordFilePath);
            if (recordFile != null && recordFile.exists() && recordFile.length() > 0) {
                if(callback!=null){
                    callback.onStop(recordFilePath);
                    callback.onFileSaved(recordFilePath);
                }
            } else {
                if(callback!=null){
                    callback.onStop(null);
                    callback.onFileSaved(null);
                }
            }

            AsrWsRequest.getInstance().stop();
        }
        audioConfig   = new byte[]{};
        if(onDeviceRecordStateListener!=null){
            onDeviceRecordStateListener.onStateChange(recordType,2);
        }
    }

    /**
     * Sets whether to save a local audio file for recordings. When enabled, the saved
     * file path is included in the stop callback (onStop).
     * @param enabled Enable or disable the local file save
     */
    public void setRecordFileSaveEnabled(boolean enabled) {
        // Read when the next start message arrives; a running session keeps the files it already
        // opened.
        this.recordFileSaveEnabled = enabled;
    }

    /**
     * Whether current configuration will save a local recording file.
     * @return true if enabled; false otherwise
     */
    public boolean isRecordFileSaveEnabled() {
        return recordFileSaveEnabled;
    }

    /**
     * Definite translation segments of the mono session, appended in arrival order.
     */
    private final List<String> translateList = new ArrayList<>();

    private int asrResultType = 0;

    /**
     * Sets the asr result type.
     * @param type result type
     */
    public void setAsrResultType(int type) {
        this.asrResultType =type;
    }

    /**
     * Joins the segments in list order; an empty list gives an empty string.
     */
    private String resultTogether(List<String> list){
        StringBuilder asrText = new StringBuilder();
        for (String s : list) {
            asrText.append(s);
        }
        return String.valueOf(asrText);
    }

    /**
     * asrCache holds the latest partial recognition text and transCache the previous translation
     * text, used to send only new translation text to the device; both reset at mono start and on
     * close.
     */
    private String asrCache = "";
    private String transCache = "";

    /**
     * Handles ASR results for mono recording.
     */
    private final IWsAsrCallback iWsAsrCallback = new IWsAsrCallback(){

        // Handles mono results in a fixed order: TTS session metadata, errors, recognition text,
        // speaker results, translation and TTS audio.
        @Override
        public void onAsrResult(String json) {
            // The logged copy has TTS audio replaced by its length, so Base64 audio never reaches
            // the log.
            SobLog.d(TAG, "json ==> " + sanitizeAsrJsonForLog(json));
            // Check if this is a TTS broadcast session info message (code: 600001)
            try {
                JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();
                // Code 600001 carries TTS playback parameters keyed by requestId; they are cached
                // for later TTS chunks with the same requestId and the message stops here. Any
                // parse failure is ignored and the JSON is then handled as a normal result.
                int code = jsonObject.has("code") ? jsonObject.get("code").getAsInt() : 0;
                if (code == 600001) {
                    // Parse TTS session info and cache TTS parameters
                    TtsPlayProtocol600001 ttsSessionInfo = new Gson().fromJson(json, TtsPlayProtocol600001.class);
                    // Entries without a requestId are not cached, but the message is still
                    // consumed.
                    if (ttsSessionInfo != null && !TextUtils.isEmpty(ttsSessionInfo.requestId)) {
                        // Store TTS parameters using common manager, using requestId as key
                        TtsUtils.putTtsPlayParam(ttsSessionInfo.requestId, ttsSessionInfo);
                    }
                    // Do not continue processing this message
                    return;
                }
            } catch (Throwable ignore) {}

            // Parse as AsrRes only if not a TTS session info message
            AsrRes asrRes = new Gson().fromJson(json, AsrRes.class);

            // Gson returns null for empty input, which ends handling silently.
            if (asrRes!=null){
                // Any code other than 200 goes to onError and ends handling, so no translation or
                // TTS in that message is processed.
                if(asrRes.getCode() != 200){
                    if (callback!=null)
                    callback.onError(asrRes.getCode(),asrRes.getMsg());
                    return;
                }else {
                    if (asrRes.isLastPackage()){
                        if (callback!=null)
                        callback.onLastPackage();
                    }
                    String asrText = asrRes.getTextResult();

                    if (!TextUtils.isEmpty(asrText)){
                        Boolean asrTextDefinite = asrRes.isDefinite();
                        // Only definite segments are kept; partial text still goes to the app and
                        // the device and is superseded by later results.
                        if(asrTextDefinite){
                            ttsTextMap.add(asrText);
                        }
                        resultTogether(ttsTextMap);
                        if(callback!=null) {
                            callback.onRecognizeText(asrRes);
                            switch (asrResultType) {
                                case 0:
                                    break;
                                case 1:
                                    break;
                                case 2:
                                    break;
                            }
                        }

                        // Text is echoed to the device through synchronizedMsgToDevice1 when
                        // translating and synchronizedMsgToDevice0 otherwise; the translation
                        // itself is echoed separately below.
                        if(isTranslate){
                            BleMsgManager.getInstance().synchronizedMsgToDevice1(true,asrText,asrTextDefinite, asrRes.getDefiniteIndex(),0,1);
                        }else {
                            BleMsgManager.getInstance().synchronizedMsgToDevice0(asrText,0,asrTextDefinite, asrRes.getDefiniteIndex(),0,1);
                        }

                        // A definite segment clears asrCache; a partial one replaces it.
                        if (asrTextDefinite) {
                            asrCache = "";
                        } else {
                            asrCache = asrText;
                        }
                    }

                    if (asrRes.getSpeakerResult() != null && !asrRes.getSpeakerResult().isEmpty()){
                        if (callback!=null)
                            callback.onSpeakerResult(asrRes);
                    }
                    AsrRes.TranslateResultDTO translateResult = asrRes.getTranslateResult();

                    if (translateResult!=null){
                        Boolean isTranslateDefinite = translateResult.isDefinite();

                        String translateText = translateResult.getText();
                        if (!TextUtils.isEmpty(translateText)){
                            resultTogether(translateList);
                            if(isTranslateDefinite) {
                                translateList.add(translateText);
                            }

                            if (callback!=null)
                                callback.onTranslateText(asrRes);

                            // Only text added since the last translation is sent to the device: a
                            // cached "Hello" followed by "Hello world" sends " world", while text
                            // that does not start with the cache is sent whole.
                            String transCompareText = "";
                            if (!TextUtils.isEmpty(transCache) && translateText.startsWith(transCache)) {
                                transCompareText = translateText.replace(transCache, "");
                            } else {
                                transCompareText = translateText;
                            }
                            // Updated even for definite results, so the next segment is compared
                            // with the final text of this one.
                            transCache = translateText;
                            BleMsgManager.getInstance().synchronizedMsgToDevice1(false,transCompareText,isTranslateDefinite, translateResult.getDefiniteIndex(),0,1);
                        }
                    }
                    AsrRes.TtsResultDTO ttsResult = asrRes.getTtsResult();

                    // TTS chunks arrive as Base64 in streamPiece; translateIndex defaults to -1,
                    // and sample rate and bit depth default to 16000 and an empty string unless
                    // 600001 metadata for the same requestId was cached.
                    if (ttsResult!=null){
                        String streamPiece = ttsResult.getStreamPiece();
                        int index = -1;
                        if (ttsResult.getTranslateIndex() != null){
                            index = ttsResult.getTranslateIndex();
                        }

                        int pieceLen = streamPiece != null ? streamPiece.length() : 0;
                        // Base64.decode throws IllegalArgumentException on malformed input, which
                        // leaves this callback before onTtsResult.
                        byte[] bytes = streamPiece != null ? Base64.decode(streamPiece,Base64.DEFAULT) : null;
                        int sampleRate = 16000;
                        String bitStr = "";
                        // Lookup or normalization errors are ignored and leave the defaults in
                        // place.
                        try {
                            String requestId = asrRes.getRequestId();
                            if (!TextUtils.isEmpty(requestId)) {
                                TtsPlayProtocol600001 meta = TtsUtils.getTtsPlayParam(requestId);
                                if (meta != null) {
                                    sampleRate = TtsUtils.normalizeSampleRate(meta.playAudioSampleRate);
                                    bitStr = TtsUtils.normalizePlayBit(meta.playAudioBit);
                                }
                            }
                        } catch (Throwable ignore) {}
                        DebugLogger.logMessage(new StringBuilder("ttsResult meta: translateIndex=").append(index)
                                .append(", streamPieceLen=").append(pieceLen).append(", audioBytesLen=")
                                .append(bytes != null ? bytes.length : 0).append("").append(sampleRate)
                                .append(", bit="), bitStr, TAG);
                        if (callback!=null){
                            LogHelper.logWithIndex("ttsResult.getTranslateIndex()--", index, TAG);
                            callback.onTtsResult(index, bytes, sampleRate, bitStr);
                        }

                    }
                }
            }
        }

        @Override
        public void onClose() {
            // Closing the mono socket clears the segment list and both delta caches before
            // notifying the app.
            ttsTextMap.clear();
            asrCache = "";
            transCache = "";
            if (callback!=null)
                callback.onClose();
        }

        @Override
        public void onEnd() {

        }

        @Override
        public void onError(int code, String msg) {
            if (callback!=null)
                callback.onError(code,msg);
        }
    };

    /**
     * Returns a copy of the JSON with ttsResult.streamPiece replaced by a length marker, so a
     * 4000-character piece becomes <redacted,len=4000>. Empty input, non-object JSON or any parse
     * error returns the input unchanged.
     */
    private String sanitizeAsrJsonForLog(String json) {
        if (TextUtils.isEmpty(json)) {
            return json;
        }
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (root.has("ttsResult") && root.get("ttsResult").isJsonObject()) {
                JsonObject ttsResult = root.getAsJsonObject("ttsResult");
                if (ttsResult != null && ttsResult.has("streamPiece")
                        && !ttsResult.get("streamPiece").isJsonNull()) {
                    String streamPiece = ttsResult.get("streamPiece").getAsString();
                    int len = streamPiece != null ? streamPiece.length() : 0;
                    ttsResult.addProperty("streamPiece", "<redacted,len=" + len + ">");
                }
            }
            return root.toString();
        } catch (Throwable ignore) {
            return json;
        }
    }

    /**
     * Sets translation language parameters that apply to subsequent translation operations.
     * @param from Source language for translation
     * @param to Target language for translation
     */
    public void setTranslateLan(LanguageType from, LanguageType to) {

        // Takes effect at the next start message; null arguments throw. This pair serves mono
        // sessions, and both channels until setTranslateLanForChannels has been called.
        this.fromLanguage = from.getLanguage();
        this.toLanguage = to.getLanguage();
    }

    /**
     * Null arguments keep the previous value for that slot; the call switches two-channel sessions
     * to per-channel languages, and nothing in this class switches them back.
     */
    public void setTranslateLanForChannels(LanguageType leftFrom, LanguageType leftTo, LanguageType rightFrom, LanguageType rightTo) {
        if (leftFrom != null) {
            this.leftFromLanguage = leftFrom.getLanguage();
        }
        if (leftTo != null) {
            this.leftToLanguage = leftTo.getLanguage();
        }
        if (rightFrom != null) {
            this.rightFromLanguage = rightFrom.getLanguage();
        }
        if (rightTo != null) {
            this.rightToLanguage = rightTo.getLanguage();
        }
        this.useChannelLanguage = true;
    }

    public void setAsrCallBack(ISpeechProcessingCallback callback) {
        // Read at each event; null silences all notifications because every call site checks it
        // first.
        this.callback = callback;
    }

    /**
     * Returns the current record type (1: recording, 2: call recording, 3: A2DP translate).
     * @return the current record type
     */
    public int recordTypeGet() {
        return recordType;
    }

    /**
     * Builds the request payload [20, 0, channel code, file type, name length, name bytes], where
     * channel 1 sends code 3, channel 2 code 4 and others 0; for type 1 the stored fileId replaces
     * the name. For example type 0, channel 1, name abc gives [20,0,3,0,3,'a','b','c'].
     */
    public void downLoadFile(DeviceAudioFile audioFile, IFileDownLoadCallback iFileDownLoadCallback) {
        SobLog.d(TAG,"downLoadFile--"+new Gson().toJson(audioFile));
        if(audioFile==null){
            if(iFileDownLoadCallback!=null){
                iFileDownLoadCallback.onStatusChange(3,"audioFile is null");
            }
            return;
        }
        if(!BleMsgManager.getInstance().btInitSuccess){
            if(iFileDownLoadCallback!=null){
                iFileDownLoadCallback.onStatusChange(3,"Device is not init");
            }
            return;
        }
        // Stored before sending so the chunk handler can compute progress against its size and the
        // end handler can name the saved file; a second call replaces both.
        this.downLoadFile = audioFile;
        this.iFileDownLoadCallback = iFileDownLoadCallback;
        byte[] prefix = new byte[]{20, 0, 0};
        if(downLoadFile.getFileChannel()==1){
            prefix[2] = 3;
        }
        if(downLoadFile.getFileChannel()==2){
            prefix[2] = 4;
        }

        byte[] nameB = downLoadFile.getFileName().getBytes();
        byte[] typeB = ByteTools.int2Bytes(this.downLoadFile.getFileType(),1);
        if(this.downLoadFile.getFileType()==1) {
            nameB = this.downLoadFile.getFileId();
        }
        byte[] data =  ByteTools.concatAll(prefix,typeB,ByteTools.int2Bytes(nameB.length,1), nameB);
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(72,data);
    }

    public void setOnDeviceRecordStateListener(OnDeviceRecordStateListener listener) {
        this.onDeviceRecordStateListener = listener;
    }

    public void setFileCallback(IGetFileCallback fileCallback) {
        this.fileCallback = fileCallback;
    }

    /**
     * Sends an empty request; a device reply is parsed by the MSG_GET_DEVICE_RECORD_REP case and
     * delivered to fileCallback. Without Bluetooth initialization fileCallback gets error 1003.
     */
    public void getDeviceCacheRecord(int channel) {
        if(!BleMsgManager.getInstance().btInitSuccess){
            if(fileCallback!=null){
                fileCallback.onError(1003);
            }
            return;
        }
        byte[] data =  new byte[]{};
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(72,data);
    }

    /**
     * Starts device-based recording with specified recording type and file path.
     * @param recordType Recording type: 1 (recording) or 2 (call recording)
     * @param filePath Full path where the recording file will be saved (e.g., "/storage/emulated/0/Music/recording.opus")
     */
    public void startDeviceRecord(int recordType,String filePath) {
        SobLog.d(TAG,"startDeviceRecord--");
        if(!StarBurstSdk.getInstance().getClientApi().hasAuthentication()){
            if(callback!=null){
                callback.onError(1002,"Not Authentication");
            }
            return;
        }
        if(!BleMsgManager.getInstance().btInitSuccess){
            if(callback!=null){
                callback.onError(1003,"Device Not Init");
            }
            return;
        }

        // This overload turns translation and TTS off for the next session and clears any leftover
        // stereo PCM.
        this.fireStereoPCM16Cache = new byte[]{};
        this.isTranslate = false;
        this.isTTS = false;
        this.savePath = filePath;

        // The request payload is seven bytes: type (0 for record, 12 for call record, 0 for other
        // values), 1, four zero bytes and the call channel count; a stereo call record gives
        // [12,1,0,0,0,0,2].
        byte[] data = new byte[2];
        if(recordType==1){
            data[0] = 0;
        }else if(recordType==2){
            data[0] = 12;
        }
        data[1] = 1;
        byte[] channelData = new byte[5];
        channelData[4] = (byte) (mCallChannelCount & 0xFF);

        byte[] bleData = ByteTools.concatAll(data,channelData);
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(72,bleData);
    }

    /**
     * Consumed when the start message opens the raw file and by saveFile, and cleared when a
     * session stops.
     */
    private String savePath;

    /**
     * Starts device-based recording with translation and TTS options.
     * @param recordType   Recording type: 1 (recording) or 2 (call recording)
     * @param ttsSpeed     TTS playback speed
     * @param filePath     Output file path
     */
    public void startDeviceRecord(int recordType, boolean isTranslate, LanguageType from, LanguageType to,boolean isTTS, TTsFormat tTsFormat, TTsType tTsType, float ttsSpeed , String filePath) {
        SobLog.d(TAG,"startDeviceRecord-2-");
        if(!StarBurstSdk.getInstance().getClientApi().hasAuthentication()){
            if(callback!=null){
                callback.onError(1002,"Not Authentication");
            }
            return;
        }
        if(!BleMsgManager.getInstance().btInitSuccess){
            if(callback!=null){
                callback.onError(1003,"Device Not Init");
            }
            return;
        }

        // Null languages throw; the stored settings are read by the start message when the session
        // begins.
        fromLanguage = from.getLanguage();
        toLanguage = to.getLanguage();
        this.isTranslate = isTranslate;
        this.isTTS = isTTS;
        this.tTsFormat = tTsFormat;
        this.tTsType = tTsType;
        this.savePath = filePath;
        this.ttsSpeed = ttsSpeed;

        // Same seven-byte payload as the simpler overload.
        byte[] data = new byte[2];
        if(recordType==1){
            data[0] = 0;
        }else if(recordType==2){
            data[0] = 12;
        }
        data[1] = 1;
        byte[] channelData = new byte[5];
        channelData[4] = (byte) (mCallChannelCount & 0xFF);
        byte[] bleData = ByteTools.concatAll(data,channelData);
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(72,bleData);

    }

    /**
     * Sends the start A2DP translate request to the device.
     */
   public void startA2DPTranslate(){
       // Sends an empty request; the A2DP response case starts a mono session as recordType 3 with
       // translation on when the device answers with the start flag.
       SobLog.d(TAG,"");
       byte[] data =  new byte[]{};
       BleMsgManager.getInstance().sendRequestMsgNoEncryption(72,data);
   }

    /**
     * Sends the stop A2DP translate request to the device.
     */
    public void stopA2DPTranslate(){
        // Sends an empty request; the A2DP stop-response case ends the session.
        SobLog.d(TAG,"");
        byte[] data =  new byte[]{};
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(72,data);
    }

    /**
     * Stops the device's recording based on the specified recording type.
     * @param recordType - Recording type:
     *                   - 1: recording
     *                   - 3: A2DP translate
     *                   - otherwise: call recording
     */
    public void stopDeviceRecord(int recordType) {
        SobLog.d(TAG, "stopDeviceRecord, type = " + recordType);
        if(!BleMsgManager.getInstance().btInitSuccess){
            if(callback!=null){
                callback.onError(1003,"Device Not Init");
            }
            return;
        }
        // Payload [2, 0] for record, [50, 0] for A2DP translate and [14, 0] for any other value.
        byte[] data = new byte[2];
        if(recordType==1){
            data[0] = 2;
        } else if (recordType==3) {
            data[0] = 50;
        }else {
            data[0] = 14;
        }
        data[1] = 0;
        BleMsgManager.getInstance().sendRequestMsgNoEncryption(72,data);
    }

    /**
     * Saves audio data to a file.
     *
     * @param audio Raw audio data to save
     * @param remoteFlag 1 for a file downloaded from the device, 0 for a local recording
     * @return The path to the saved file if successful, otherwise the error message
     */
    public String saveFile(byte[] audio,int remoteFlag) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String timeStamp = sdf.format(new Date(NtpTimeSync.getAdjustedTime()));
        String fileName = FileNameBuilder.build(timeStamp, ".opus");
        String filePath = AiAgentSdk.getInstance().getSdkPath() + "cache/"+fileName;
        if(remoteFlag==1){
            String deviceDir = AiAgentSdk.getInstance().getSdkPath() + "device/";
            filePath = deviceDir+downLoadFile.getFileName()+".opus";
            // A file name such as ../x resolves outside the device directory and is refused with a
            // message instead of a path.
            if (TextUtils.isEmpty(savePath) && !isInsideFolder(new File(deviceDir), new File(filePath))) {
                SobLog.d(TAG,"saveFile--invalid file name");
                return "invalid file name";
            }
        }
        if (!TextUtils.isEmpty(savePath)){
            filePath = savePath;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            File parentFile = file.getParentFile();
            parentFile.mkdirs();
        }
        OutputStream os;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opened in append mode, so saving again to an existing path adds to the file. Any
            // exception returns its message instead of a path, which callers must tell apart from
            // a path.
            os = new FileOutputStream(filePath, true);
            os.write(audio);
            os.close();
            os.flush();
            // Only local saves (flag 0) notify the app, with onFileSaved before onStop.
            if (remoteFlag==0){
                if (callback!=null){
                    callback.onFileSaved(filePath);
                    callback.onStop(filePath);
                }
            }
            SobLog.d(TAG,"saveFile--"+filePath);
            return filePath;
        } catch (Exception e) {
            SobLog.d(TAG,"saveLog--"+e.getMessage());
            return  e.getMessage();
        }

    }

    /**
     * Compares canonical paths, which resolve .. segments and links; the trailing separator keeps
     * a sibling such as device2 from matching device. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes to cache/<NTP-adjusted time><fileName>.pcm in append mode and returns the path or the
     * exception message; no callback fires.
     */
    public String saveFilePcm(byte[] opusb,String fileName) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String timeStamp = sdf.format(new Date(NtpTimeSync.getAdjustedTime())) + fileName;
        String pcmFileName = timeStamp + ".pcm";
        String filePath = AiAgentSdk.getInstance().getSdkPath() + "cache/"+pcmFileName;


        File file = new File(filePath);
        if (!file.exists()) {
            File parentFile = file.getParentFile();
            parentFile.mkdirs();
        }
        OutputStream os;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            os = new FileOutputStream(filePath, true);
            os.write(opusb);
            os.close();
            os.flush();
            SobLog.d(TAG,"saveFilePcm--"+filePath);
            return filePath;
        } catch (Exception e) {
            SobLog.d(TAG,"saveLog--"+e.getMessage());
            return  e.getMessage();
        }

    }

    public boolean isStart() {
        // Set at the end of a successful start message and cleared by a stop message or release.
        return isStart;
    }

    /**
     * Left channel ASR WebSocket callback handler.
     * Processes speech recognition results for the left audio channel in real-time.
     */
    private final IWsAsrCallback iWsAsrCallbackLeft  = new IWsAsrCallback(){
        // Left channel results are tagged 1. Definite recognition text is echoed to the device
        // only when not translating; translations and TTS audio go to the app only, without sample
        // rate or bit depth.
        @Override
        public void onAsrResult(String json) {
            SobLog.d(TAG, "iWsAsrCallbackLeft--json ==> " + sanitizeAsrJsonForLog(json));
            AsrRes asrRes = new Gson().fromJson(json, AsrRes.class);

            if (asrRes!=null){
                if(asrRes.getCode() != 200){
                    if (callback!=null)
                        callback.onError(asrRes.getCode(),asrRes.getMsg());
                    return;
                }else {

                    String asrText = asrRes.getTextResult();
                    if (!TextUtils.isEmpty(asrText)){
                        Boolean asrTextDefinite = asrRes.isDefinite();
                        if (callback!=null)
                            callback.onStereoRecognizeText(1,asrRes);
                        if(asrTextDefinite && !isTranslate){
                            BleMsgManager.getInstance().synchronizedMsgToDevice0(asrText,1,asrTextDefinite, asrRes.getDefiniteIndex(),0,1);
                        }
                    }

                    if (asrRes.getSpeakerResult() != null && !asrRes.getSpeakerResult().isEmpty()){
                        if (callback!=null)
                            callback.onStereoSpeakerResult(1,asrRes);
                    }

                    AsrRes.TranslateResultDTO translateResult = asrRes.getTranslateResult();

                    if (translateResult!=null){
                        translateResult.isDefinite();

                        String translateText = translateResult.getText();
                        if (!TextUtils.isEmpty(translateText)){
                            if (callback!=null)
                                callback.onStereoTranslateText(1,asrRes);
                        }
                    }
                    AsrRes.TtsResultDTO ttsResult = asrRes.getTtsResult();

                    if (ttsResult!=null){
                        String streamPiece = ttsResult.getStreamPiece();
                        int index = -1;
                        if (ttsResult.getTranslateIndex() != null){
                            index = ttsResult.getTranslateIndex();
                        }

                        int pieceLen = streamPiece != null ? streamPiece.length() : 0;
                        byte[] bytes = streamPiece != null ? Base64.decode(streamPiece,Base64.DEFAULT) : null;
                        if (callback!=null){
                            LogFormatter.logFormatted(new StringBuilder("ttsResult meta: channel=1, translateIndex=").append(index)
                                    .append(", streamPieceLen=").append(pieceLen).append(", audioBytesLen="),
                                    bytes != null ? bytes.length : 0, TAG);
                            callback.onStereoTtsResult(1,index,bytes);
                        }
                    }
                }
            }

        }

        @Override
        public void onEnd() {

        }

        @Override
        public void onError(int code, String msg) {
            if (callback!=null)
                callback.onError(code,msg);
        }

        // Closing the left socket is not reported; the app hears onClose from the right channel
        // only.
        @Override
        public void onClose() {

        }
    };

    /**
     * Right channel ASR WebSocket callback handler.
     * Processes speech recognition results for the right audio channel in real-time.
     */
    private final IWsAsrCallback iWsAsrCallbackRight  = new IWsAsrCallback(){
        // Same handling as the left channel, tagged 2; this handler's onClose is the one forwarded
        // to the app.
        @Override
        public void onAsrResult(String json) {
            SobLog.d(TAG, "iWsAsrCallbackRight--json ==> " + sanitizeAsrJsonForLog(json));
            AsrRes asrRes = new Gson().fromJson(json, AsrRes.class);

            if (asrRes!=null){
                if(asrRes.getCode() != 200){
                    if (callback!=null)
                        callback.onError(asrRes.getCode(),asrRes.getMsg());
                    return;
                }else {

                    String asrText = asrRes.getTextResult();

                    if (!TextUtils.isEmpty(asrText)){
                        Boolean asrTextDefinite = asrRes.isDefinite();
                        if (callback!=null)
                            callback.onStereoRecognizeText(2,asrRes);
                        if(asrTextDefinite && !isTranslate){
                            BleMsgManager.getInstance().synchronizedMsgToDevice0(asrText,2,asrTextDefinite, asrRes.getDefiniteIndex(),0,1);
                        }
                    }

                    if (asrRes.getSpeakerResult() != null && !asrRes.getSpeakerResult().isEmpty()){
                        if (callback!=null)
                            callback.onStereoSpeakerResult(2,asrRes);
                    }

                    AsrRes.TranslateResultDTO translateResult = asrRes.getTranslateResult();

                    if (translateResult!=null){
                        translateResult.isDefinite();

                        String translateText = translateResult.getText();
                        if (!TextUtils.isEmpty(translateText)){
                            if (callback!=null)
                                callback.onStereoTranslateText(2,asrRes);
                        }
                    }
                    AsrRes.TtsResultDTO ttsResult = asrRes.getTtsResult();

                    if (ttsResult!=null){
                        String streamPiece = ttsResult.getStreamPiece();
                        int index = -1;
                        if (ttsResult.getTranslateIndex() != null){
                            index = ttsResult.getTranslateIndex();
                        }

                        int pieceLen = streamPiece != null ? streamPiece.length() : 0;
                        byte[] bytes = streamPiece != null ? Base64.decode(streamPiece,Base64.DEFAULT) : null;
                        if (callback!=null){
                            LogFormatter.logFormatted(new StringBuilder("ttsResult meta: channel=2, translateIndex=").append(index)
                                    .append(", streamPieceLen=").append(pieceLen).append(", audioBytesLen="),
                                    bytes != null ? bytes.length : 0, TAG);
                            callback.onStereoTtsResult(2,index,bytes);
                        }
                    }
                }
            }

        }

        @Override
        public void onEnd() {

        }

        @Override
        public void onError(int code, String msg) {
            if (callback!=null)
                callback.onError(code,msg);
        }

        @Override
        public void onClose() {
            if (callback!=null)
                callback.onClose();
        }
    };


    /**
     * Left channel ASR WebSocket request instance.
     * Manages WebSocket connection for left audio channel ASR processing.
     */
    private AsrWsRequest leftAsrWsRequest;
    
    /**
     * Right channel ASR WebSocket request instance.
     * Manages WebSocket connection for right audio channel ASR processing.
     */
    private AsrWsRequest rightAsrWsRequest;
    
    /**
     * Output stream for left channel audio recording.
     */
    private OutputStream recordFileStreamL;
    
    /**
     * Output stream for right channel audio recording.
     */
    private OutputStream recordFileStreamR;

    /**
     * Recording file paths.
     */
    private String recordFilePathL;
    private String recordFilePathR;
    /**
     * recordFilePath is set only when saving is enabled and the start message creates the raw
     * file; stop and release check it before reporting a path. The left and right paths are set
     * only for two-channel sessions.
     */
    private String recordFilePath;

    /**
     * Output stream for main audio recording file.
     */
    private OutputStream recordFileStream;
}
