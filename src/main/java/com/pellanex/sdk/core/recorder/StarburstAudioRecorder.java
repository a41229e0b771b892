/*
 * Records 16 kHz mono 16-bit PCM on one background thread, either from the default input or
 * through a Bluetooth SCO headset, and passes each chunk read to listeners through fireAudioData.
 * startRecording checks permissions and sizes the buffer. It then either starts the capture thread
 * at once or registers a SCO broadcast receiver and requests SCO, so that the thread starts only
 * when the receiver sees SCO connected. The thread can append raw PCM to a file, feeds 960-byte
 * frames to a VAD detector picked by fallback order, and reports speech start and end through
 * vadStateChange. stopRecording clears shouldRecord under recordLock, stops the recorder, waits
 * for the thread and tears down Bluetooth, while the thread's finally block releases everything
 * and converts the PCM file to WAV before reporting its path.
 */
package com.pellanex.sdk.core.recorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.DebugLogger;
import com.pellanex.sdk.ExceptionLogger;
import com.pellanex.sdk.LogFormatter;
import com.pellanex.sdk.business.LogHelper;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.utils.PcmToWavUtil;
import com.pellanex.sdk.utils.SobLog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Process-wide singleton whose state is shared by the caller's thread, the main-looper handler,
 * the SCO broadcast receiver and the capture thread; the fields handed between them are volatile
 * or are touched under recordLock.
 */
public class StarburstAudioRecorder extends BaseAudioRecorder {

    private static final String TAG = "StarburstAudioRecorder";

    public static final boolean IS_VAD_DEBUG = false;

    private final Context mContext;
    private static volatile StarburstAudioRecorder sInstance;

    private int sampleRate = 16000;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Set by startRecording before any capture thread starts; used both as the AudioRecord buffer
     * size and as the size of each read.
     */
    private int bufferSize = 0;

    private AudioRecord audioRecord;
    private Thread audioThread;

    /**
     * Loop condition of the capture thread; set true when a thread starts and cleared by
     * stopRecording or by the thread's own finally block.
     */
    private volatile boolean shouldRecord = false;
    /**
     * Set when a capture thread starts and cleared only at the end of its finally block;
     * startRecording refuses to start while it is true.
     */
    private volatile boolean isRecording = false;
    /**
     * Guards the start checks, the audioThread reference and the hand-off of audioRecord and
     * pcmFos between the capture thread and stopRecording.
     */
    private final Object recordLock = new Object();

    /**
     * 录音文件保存路径
     */
    private volatile String recordFileSavePath;

    /**
     * 是否保存录音文件（默认 true 保存）
     */
    private volatile boolean recordFileSaveEnabled = true;

    /**
     * VAD是否开始
     */
    private boolean isVadStarted = false;

    /**
     * pcm 文件流
     */
    private FileOutputStream pcmFos;

    /**
     * Posts the delayed SCO reconnect on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * True from the moment the capture thread has started the recorder until stop or thread exit;
     * it decides whether a SCO disconnect should trigger a reconnect.
     */
    private boolean mIsRecordOnStared = false;

    private AudioManager mAudioManager;
    private BluetoothAdapter mBluetoothAdapter;
    @SuppressLint("MissingPermission")
    private BluetoothHeadset mBluetoothHeadset;

    @SuppressLint("MissingPermission")
    private BluetoothProfile.ServiceListener mProfileListener;

    /**
     * Drives the Bluetooth path: the capture thread starts here on SCO connected, not in
     * startRecording.
     */
    private final BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                SobLog.d(TAG, "scoReceiver:ACTION_SCO_AUDIO_STATE_UPDATED");
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                LogHelper.logWithIndex("scoReceiver:state =  ", state, TAG);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    synchronized (recordLock) {
                        // A repeated CONNECTED broadcast, for example one after a reconnect, must
                        // not spawn a second capture thread while one is still running.
                        if (shouldRecord || (audioThread != null && audioThread.isAlive())) {
                            // 已有录音线程在运行，不重复启动
                            return;
                        }
                        startAudioThread();
                    }
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    // Drops any pending retry first so that at most one reconnect is queued per
                    // disconnect.
                    mHandler.removeCallbacks(mReconnectScoRunnable);
                    // Only retries while capture is active: SCO is requested at once and again
                    // after 1000 ms through mReconnectScoRunnable.
                    if (mIsRecordOnStared) {
                        mHandler.postDelayed(mReconnectScoRunnable, 1000);
                        if (mAudioManager != null) {
                            try {
                                mAudioManager.startBluetoothSco();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                } else if (state == -1) {
                    // -1 is also the default given to getIntExtra above, so a broadcast without
                    // the state extra lands here too.
                    SobLog.d(TAG, "蓝牙SCO连接错误");
                    notifyError("蓝牙连接失败");
                }
            }
        }
    };

    /**
     * Checks mIsRecordOnStared again because stopRecording may have run during the 1000 ms delay.
     */
    private final Runnable mReconnectScoRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAudioManager != null && mIsRecordOnStared) {
                SobLog.d(TAG, "scoReceiver:重新连接蓝牙");
                try {
                    mAudioManager.startBluetoothSco();
                } catch (Throwable ignored) {
                }
            }
        }
    };

    @Override
    public void startRecording(IBaseAudioRecorder.RecorderStateListener listener) {
        // The listener is registered before any check, so it stays registered even when one of the
        // error paths below returns.
        addRecorderStateListener(listener);

        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            listener.onError("no record permission");
            return;
        }

        // getMinBufferSize returns a negative error code for unsupported parameters; the fallback
        // is sampleRate bytes, here 16000 bytes, which is half a second of 16-bit mono audio.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        if (bufferSize <= 0) {
            bufferSize = sampleRate;
        }
        this.bufferSize = bufferSize;
        LogFormatter.logFormatted(new StringBuilder("bufferSize--"), bufferSize, TAG);

        synchronized (recordLock) {
            if (isRecording || (audioThread != null && audioThread.isAlive())) {
                SobLog.d(TAG, "already recording, skip start");
                return;
            }
        }

        // 检测是否走蓝牙耳机
        if (isRecoderFromEarphone()) {
            // From Android 12 on, talking to the headset profile needs the runtime
            // BLUETOOTH_CONNECT permission; it is checked against the SDK's context rather than
            // mContext.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Context appContext = StarBurstSdk.getInstance().getSdkContext();
                if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    SobLog.d(TAG, "Missing permission: BLUETOOTH_CONNECT (Android 12+)");
                    listener.onError("缺少蓝牙连接权限：Manifest.permission.BLUETOOTH_CONNECT");
                    return;
                }
            }
            // The headset proxy is bound asynchronously; its callback may itself set communication
            // mode and request SCO.
            initBluetooth();
            SobLog.d(TAG, "startRecording--isBluetoothAudioRouteActive() = " + isBluetoothAudioRouteActive() + ", isForceSco = " + shouldForceUseSco());
            if (isBluetoothAudioRouteActive()) {
                SobLog.d(TAG, "通过蓝牙耳机录音");
                // The receiver is registered before SCO is requested so the CONNECTED broadcast
                // that starts the capture thread cannot be missed.
                registerScoReceiver();
                startBluetoothSco();
            } else {
                // Nothing is started and no receiver is registered on this path.
                listener.onError("请先连接支持录音的蓝牙设备");
            }
        } else {
            startAudioThread();
        }
    }

    @Override
    public void stopRecording() {
        SobLog.d(TAG, "stopRecording--");

        // Cleared first so that the DISCONNECTED broadcast caused by stopBluetoothSco below does
        // not schedule a reconnect.
        mIsRecordOnStared = false;
        mHandler.removeCallbacks(mReconnectScoRunnable);

        AudioRecord audioRecordRef;
        Thread audioThreadRef;

        // References are copied under the lock and used outside it, because the thread's finally
        // block takes recordLock and holding it during join would stall that thread for the whole
        // 3000 ms.
        synchronized (recordLock) {
            shouldRecord = false;
            audioRecordRef = audioRecord;
            audioThreadRef = audioThread;
        }
        // The capture thread also stops and releases its recorder in finally; every call is
        // wrapped so a second stop or release on the same object is tolerated.
        if (audioRecordRef != null) {
            try {
                audioRecordRef.stop();
            } catch (Throwable ignored) {
            }
            try {
                audioRecordRef.release();
            } catch (Throwable ignored) {
            }
        }

        if (audioThreadRef != null) {
            try {
                // Waits up to 3000 ms for the thread to finish, which includes the PCM-to-WAV
                // conversion in its finally block.
                audioThreadRef.join(3000);
            } catch (InterruptedException ignored) {
            }
        }

        if (audioThreadRef != null && audioThreadRef.isAlive()) {
            // Interrupting only cuts short the 5 ms sleep taken on empty reads; the loop itself
            // ends through shouldRecord.
            audioThreadRef.interrupt();
        }

        // 清理蓝牙资源
        if (isRecoderFromEarphone()) {
            // Runs whenever earphone mode is configured, even if SCO was never started; any
            // failure here is logged and skipped so notifyStopped still runs.
            try {
                if (mBluetoothAdapter != null && mProfileListener != null) {
                    mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
                }

                if (mAudioManager != null) {
                    mAudioManager.stopBluetoothSco();
                    mAudioManager.setBluetoothScoOn(false);
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                }
                // unregisterScoReceiver swallows the error raised when the receiver was never
                // registered, for example when no Bluetooth input was found.
                unregisterScoReceiver();
            } catch (Exception e) {
                ExceptionLogger.logException(e, new StringBuilder("BT cleanup error: "), TAG);
            }
        }

        // Sent whether or not a thread was running; if the join timed out it can arrive before the
        // thread's notifyFileSaved.
        notifyStopped();
    }

    /**
     * 是否保存录音文件
     */
    @Override
    public boolean isRecordFileSaveEnabled() {
        return recordFileSaveEnabled;
    }

    /**
     * 设置是否保存录音文件（默认 true）
     *
     * @param enabled true-录完保存到本地；false-不保存
     */
    @Override
    public void setRecordFileSaveEnabled(boolean enabled) {
        // The capture thread reads this once at startup to open the file and again in finally;
        // turning it off mid-recording leaves the PCM file on disk, neither converted nor
        // reported.
        this.recordFileSaveEnabled = enabled;
    }

    /**
     * 设置本次录音文件保存路径。传 null 或空字符串时使用默认目录。
     *
     * @param path 文件路径，例如 /storage/emulated/0/Android/data/包名/files/filename.pcm 或 .wav
     */
    @Override
    public void setRecordFileSavePath(String path) {
        // Read when the capture thread creates its file, so a change applies from the next
        // recording on.
        this.recordFileSavePath = path;
    }

    private StarburstAudioRecorder(Context context) {
        // getInstance passes the application context, so the instance does not hold an Activity.
        mContext = context;
    }

    private void startBluetoothSco() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        // If SCO cannot be used off-call an error is reported and no capture thread starts, though
        // the receiver stays registered until stopRecording.
        if (mAudioManager.isBluetoothScoAvailableOffCall()) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();
        } else {
            notifyError("设备不支持蓝牙录音");
        }
    }

    /**
     * 创建本次录音的 PCM 文件
     */
    private File createRecordPcmFile() {
        // File names have one-second resolution and use NTP-adjusted time rather than the raw
        // device clock.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date(NtpTimeSync.getAdjustedTime()));
        String fileName = timeStamp + (isRecoderFromEarphone() ? "_earphone_audio.pcm" : "_audio.pcm");
        File file;
        String userPath = this.recordFileSavePath;
        if (userPath != null && !userPath.trim().isEmpty()) {
            file = new File(userPath);
            // A directory must already exist for isDirectory to be true; otherwise only a trailing
            // separator marks it. Example: "/a/dir/" gives "/a/dir/" plus timestamp and
            // "_audio.pcm", "/a/rec.wav" gives "/a/rec.pcm", "/a/rec" gives "/a/rec.pcm", and
            // "/a/rec.pcm" is kept as is.
            if (userPath.endsWith(File.separator) || file.isDirectory()) {
                file = new File(file, fileName);
            } else {
                // 若用户传的是 .wav 路径，实际写 PCM 后再转 WAV，这里保存为 .pcm
                String lower = userPath.toLowerCase();
                if (lower.endsWith(".wav")) {
                    userPath = userPath.substring(0, userPath.length() - 4) + ".pcm";
                    file = new File(userPath);
                } else if (!lower.endsWith(".pcm")) {
                    file = new File(userPath + ".pcm");
                }
            }
        } else {
            file = new File(getFileRoot(), fileName);
        }
        File parent = file.getParentFile();
        // The mkdirs result is not checked; a failure shows up later when opening the stream fails
        // and the thread records without a file.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }

    /**
     * Fallback order: RsVadDetector, only if the SDK reports VAD initialized and construction and
     * reset succeed, then StarburstVadDetector, then the energy detector; the replaying flag
     * reaches only the energy detector.
     */
    private VadDetector createVadDetector(boolean replaying) {
        if (StarBurstSdk.getInstance().isVadInitialized()) {
            try {
                VadDetector vadDetector = new RsVadDetector();
                vadDetector.reset();

                SobLog.d(TAG, "use RSVad detector for current recording");
                return vadDetector;
            } catch (Throwable t) {
                SobLog.d(TAG, "RSVad detector unavailable, try Starburst VAD: " + t.getMessage());
            }
        }

        try {
            VadDetector vadDetector = new StarburstVadDetector();
            SobLog.d(TAG, "use Starburst VAD detector for current recording");
            return vadDetector;
        } catch (Throwable t) {
            SobLog.d(TAG, "Starburst VAD unavailable, use energy VAD: " + t.getMessage());
        }
        SobLog.d(TAG, "use energy VAD detector for current recording");
        return createEnergyVadDetector(replaying);
    }

    /**
     * Thresholds come from the base class getters each time, so a detector created mid-recording
     * picks up the current settings; the runtime fallback passes isVadStarted as the flag, other
     * callers pass false.
     */
    private VadDetector createEnergyVadDetector(boolean replaying) {
        return new EnergyVadDetector(
                sampleRate,
                getEnergyVadPreFilterMinDb(),
                getVadMinSpeechLengthMs(),
                getVadSilenceDetectedLengthMs(),
                replaying
        );
    }

    private static double calculatePcm16RmsDb(byte[] data, int length) {
        // Length is clamped to the array and rounded down to an even byte count, e.g. 961 becomes
        // 960, giving 480 samples.
        int normalizedLength = Math.min(length, data.length) & ~1;
        int sampleCount = normalizedLength / 2;
        if (sampleCount == 0) {
            return Double.NEGATIVE_INFINITY;
        }

        double sumSquare = 0;
        for (int i = 0; i < normalizedLength; i += 2) {
            // Little-endian 16-bit: the low byte is masked to 0..255 and the high byte keeps its
            // sign through the shift, so bytes 0x00,0x80 give -32768.
            int sample = (short) ((data[i] & 0xFF) | (data[i + 1] << 8));
            sumSquare += (double) sample * sample;
        }

        double rms = Math.sqrt(sumSquare / sampleCount);
        if (rms <= 0) {
            return Double.NEGATIVE_INFINITY;
        }
        // Level in dB relative to full scale: a constant amplitude of 3277 gives rms/32768 of
        // about 0.1 and so -20 dB, and silence returns negative infinity above.
        return 20.0 * Math.log10(rms / 32768.0);
    }

    private void handleVadEvent(VadEvent event) {
        // 语音开始，通知识别
        boolean newStatus;
        // Only state changes are reported: a START while already started or an END while not
        // started is ignored.
        if (!isVadStarted && (event == VadEvent.SPEECH_START)) {
            SobLog.d(TAG, "vad speech started");
            newStatus = true;
        } else if (isVadStarted && (event == VadEvent.SPEECH_END)) { // 语音结束，通知识别
            SobLog.d(TAG, "vad speech ended");
            newStatus = false;
        } else {
            return;
        }
        // Listeners are notified before isVadStarted changes, so during the callback the field
        // still holds the old state.
        vadStateChange(newStatus);
        isVadStarted = newStatus;
    }

    private void startAudioThread() {
        synchronized (recordLock) {
            if (audioThread != null && audioThread.isAlive()) {
                SobLog.d(TAG, "audio thread still alive, skip start");
                return;
            }

            // Both flags are set under the lock before the thread runs so that concurrent start
            // checks already see a recording in progress.
            shouldRecord = true;
            isRecording = true;

            audioThread = new Thread(() -> {
                AudioRecord recorder = null;
                VadDetector pDetector = null;
                FileOutputStream fos = null;
                File pcmRecordFile = null;
                NoiseSuppressor suppressor = null;
                try {
                    // Created on the capture thread itself; if it fails to initialize, the error
                    // is reported and the return still runs finally, which releases it and reports
                    // no file because none was created.
                    recorder = new AudioRecord(
                            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                            sampleRate,
                            channelConfig,
                            audioFormat,
                            bufferSize
                    );
                    if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                        // 噪声抑制
                        if (!isRecoderFromEarphone() && NoiseSuppressor.isAvailable()) {
                            // Noise suppression is attached only for non-Bluetooth capture;
                            // failing to create it is logged and recording continues.
                            try {
                                suppressor = NoiseSuppressor.create(recorder.getAudioSessionId());
                                if (suppressor != null && !suppressor.getEnabled()) {
                                    suppressor.setEnabled(true);
                                }
                            } catch (Throwable t) {
                                SobLog.d(TAG, "NoiseSuppressor error: " + t.getMessage());
                            }
                        }
                    } else {
                        notifyError("AudioRecord init failed");
                        return;
                    }

                    // 录音文件：可配置是否保存（recordFileSaveEnabled），路径由 setRecordFileSavePath 或默认目录
                    if (recordFileSaveEnabled) {
                        // The file is created before capture starts and opened in append mode; if
                        // opening fails, fos stays null, samples are not written, and finally
                        // reports "fail" unless the file exists.
                        pcmRecordFile = createRecordPcmFile();
                        fos = null;
                        try {
                            fos = new FileOutputStream(pcmRecordFile, true);
                        } catch (Exception e) {
                            SobLog.d(TAG, "open pcm fos error: " + e.getMessage());
                            fos = null;
                        }
                    }

                    // mIsRecordOnStared is set only after notifyStarted, so SCO reconnects are
                    // armed once capture is running.
                    recorder.startRecording();
                    notifyStarted();
                    mIsRecordOnStared = true;
                    synchronized (recordLock) {
                        // Published under the lock so stopRecording can stop this recorder from
                        // another thread.
                        audioRecord = recorder;
                        pcmFos = fos;
                    }

                    byte[] buffer = new byte[bufferSize];
                    // Reset at the start of each recording so a previous session's speech state
                    // does not suppress the first START.
                    this.isVadStarted = false;

                    // 960 bytes is 480 samples, which is 30 ms at 16 kHz mono 16-bit; this is the
                    // frame size fed to every detector.
                    byte[] vadData = new byte[960];
                    int vadOffset = 0;
                    // Records whether the previous full frame passed the energy pre-filter, so the
                    // detector is reset only on the edge from accepted to rejected.
                    boolean vadPreFilterHasAudio = false;

                    VoiceActivationMode currentMode = getVoiceActivationMode();
                    if (currentMode == VoiceActivationMode.TYPE_VAD_ACTIVATED_START_END) {
                        pDetector = createVadDetector(false);
                    }

                    while (shouldRecord) {
                        // A negative read is an AudioRecord error code and ends the loop; zero
                        // bytes triggers a short sleep and another try.
                        int read = recorder.read(buffer, 0, buffer.length);
                        if (read < 0) {
                            break;
                        }
                        if (read == 0) {
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException ignored) {
                            }
                            continue;
                        }
                        if (fos != null) {
                            try {
                                fos.write(buffer, 0, read);
                            } catch (Exception e) {
                                SobLog.d(TAG, "write pcm fail: " + e.getMessage());
                            }
                        }
                        // A fresh copy per chunk, since buffer is overwritten by the next read
                        // while listeners may keep the array.
                        byte[] audioData = new byte[read];
                        System.arraycopy(buffer, 0, audioData, 0, read);
                        fireAudioData(audioData);

                        VoiceActivationMode mode = getVoiceActivationMode();
                        // The mode is checked again for every chunk. When it switches into VAD
                        // mode, a forced SPEECH_END closes any speech left open, for example by
                        // manual mode, and the detector is reset. On any change, a partly filled
                        // frame is discarded.
                        if (mode != currentMode) {
                            if (mode == VoiceActivationMode.TYPE_VAD_ACTIVATED_START_END) {
                                handleVadEvent(VadEvent.SPEECH_END);
                                if (pDetector != null) {
                                    try {
                                        pDetector.reset();
                                    } catch (Throwable t) {
                                        SobLog.d(TAG, "VAD reset error, switch to energy VAD: " + t.getMessage());
                                        closeVadDetector(pDetector);
                                        pDetector = createEnergyVadDetector(false);
                                    }
                                }
                            }
                            vadOffset = 0;
                            vadPreFilterHasAudio = false;
                            currentMode = mode;
                        }
                        if (mode == VoiceActivationMode.TYPE_VAD_ACTIVATED_START_END) {
                            // Covers a switch into VAD mode when the recording began in another
                            // mode and so has no detector yet.
                            if (pDetector == null) {
                                pDetector = createVadDetector(false);
                            }
                            // 合并 VAD 帧，每次输入 960 字节
                            int off = 0;
                            // Chunks are regrouped into 960-byte frames. Example with 1280-byte
                            // reads: the first read completes one frame and leaves 320 bytes, and
                            // the second adds 640 to finish another frame and leaves 640. The loop
                            // stops early once shouldRecord is cleared.
                            while (off < audioData.length && shouldRecord) {
                                int copy = Math.min(audioData.length - off, vadData.length - vadOffset);
                                System.arraycopy(audioData, off, vadData, vadOffset, copy);
                                off += copy;
                                vadOffset += copy;
                                if (vadOffset >= vadData.length) {
                                    try {
                                        boolean shouldAccept = true;
                                        // The energy pre-filter applies only to RsVadDetector and
                                        // only before speech has started; frames below
                                        // getEnergyVadPreFilterMinDb, e.g. -60 dB against a -50 dB
                                        // minimum, are not fed to the detector.
                                        if (pDetector instanceof RsVadDetector
                                                && !isVadStarted
                                                && isEnergyVadPreFilterEnabled()) {
                                            double frameDb = calculatePcm16RmsDb(vadData, vadData.length);
                                            shouldAccept = frameDb >= getEnergyVadPreFilterMinDb();
                                            if (!shouldAccept && vadPreFilterHasAudio) {
                                                pDetector.reset();
                                            }
                                            vadPreFilterHasAudio = shouldAccept;
                                        }
                                        if (shouldAccept) {
                                            VadEvent event = pDetector.accept(vadData, vadData.length);
                                            handleVadEvent(event);
                                        }
                                    } catch (Throwable t) {
                                        // On a detector failure the energy detector takes over,
                                        // seeded with isVadStarted, and is fed the same frame; an
                                        // exception from that retry reaches the outer catch, which
                                        // ends the recording.
                                        if (!(pDetector instanceof EnergyVadDetector)) {
                                            // 运行中失败时切换能量 VAD 兜底
                                            SobLog.d(TAG, "VAD runtime error, switch to energy VAD: " + t.getMessage());
                                            closeVadDetector(pDetector);
                                            pDetector = createEnergyVadDetector(isVadStarted);
                                            VadEvent event = pDetector.accept(vadData, vadData.length);
                                            handleVadEvent(event);
                                        } else {
                                            SobLog.d(TAG, "Energy VAD error: " + t.getMessage());
                                        }
                                    }
                                    // Reset even after an error so the next frame starts from an
                                    // empty buffer.
                                    vadOffset = 0;
                                }
                            }
                        } else if (mode == VoiceActivationMode.TYPE_MANUAL_BUTTON_ONLY && !isVadStarted) {
                            // 没有 VAD, 直接通知语音开始
                            vadStateChange(true);
                            // Manual mode reports speech start once per recording, on the first
                            // chunk read, and never reports an end here.
                            isVadStarted = true;
                        }
                    }
                } catch (Throwable e) {
                    // Any failure in the loop is reported as an error, and finally then releases
                    // everything as on a normal stop.
                    SobLog.d(TAG, "record thread error: " + e.getMessage());
                    notifyError("record error: " + e.getMessage());
                } finally {
                    // Cleanup order matters: the stream is flushed and closed before the
                    // conversion below reads the PCM file.
                    closeVadDetector(pDetector);
                    if (suppressor != null) {
                        try {
                            suppressor.release();
                        } catch (Throwable ignored) {
                        }
                    }
                    if (recorder != null) {
                        try {
                            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                                recorder.stop();
                            }
                        } catch (Throwable ignored) {
                        }
                        try {
                            recorder.release();
                        } catch (Throwable ignored) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (Throwable ignored) {
                        }
                    }
                    // Shared references are cleared under the lock so stopRecording never sees a
                    // released recorder as live.
                    synchronized (recordLock) {
                        shouldRecord = false;
                        audioRecord = null;
                        pcmFos = null;
                    }
                    isRecording = false;
                    mIsRecordOnStared = false;
                    DebugLogger.log(new StringBuilder("finally notifyFileSaved: recordFileSaveEnabled=")
                                    .append(recordFileSaveEnabled).append(", pcmFile="),
                            pcmRecordFile == null ? "null" : pcmRecordFile.getAbsolutePath() + ", exists=" + pcmRecordFile.exists(),
                            TAG);
                    // The PCM file is deleted only after conversion succeeded and the WAV path was
                    // reported; on an exception it stays on disk and "fail" is reported.
                    if (recordFileSaveEnabled && pcmRecordFile != null && pcmRecordFile.exists()) {
                        try {
                            // replaceAll swaps every ".pcm", in any case, in the full path,
                            // including any inside directory names.
                            String wavPath = pcmRecordFile.getAbsolutePath().replaceAll("(?i)\\.pcm", ".wav");
                            PcmToWavUtil pcmToWavUtil = new PcmToWavUtil();
                            pcmToWavUtil.pcmToWav(pcmRecordFile.getAbsolutePath(), wavPath);
                            notifyFileSaved(wavPath);
                            pcmRecordFile.delete();
                        } catch (Exception e) {
                            SobLog.d(TAG, "pcmToWav fail: " + e.getMessage());
                            notifyFileSaved("fail");
                        }
                        SobLog.d(TAG, "notifyFileSaved done");
                    } else if (recordFileSaveEnabled && pcmRecordFile != null) {
                        notifyFileSaved("fail");
                    }
                }
            }, "AudioRecorderThread");
            // Started while still holding recordLock, so the thread's first lock-protected step
            // waits until this method returns.
            audioThread.start();
        }
    }

    private void closeVadDetector(VadDetector vadDetector) {
        // Accepts null so callers can pass a detector that may not have been created.
        if (vadDetector == null) {
            return;
        }
        try {
            vadDetector.close();
        } catch (Throwable t) {
            SobLog.d(TAG, "VAD close error: " + t.getMessage());
        }
    }

    /**
     * 获取录音文件默认保存目录
     */
    private String getFileRoot() {
        // Prefers the app-specific external files directory when external storage is mounted and
        // that directory is available, otherwise the internal files directory.
        if (mContext == null) return "";
        String cachePath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalDir = mContext.getExternalFilesDir(null);
            if (externalDir != null) {
                cachePath = externalDir.getAbsolutePath();
            } else {
                cachePath = mContext.getFilesDir().getAbsolutePath();
            }
        } else {
            cachePath = mContext.getFilesDir().getAbsolutePath();
        }
        return cachePath;
    }

    /**
     * Double-checked locking on the volatile field; only the first caller's context is used and
     * later contexts are ignored.
     */
    public static StarburstAudioRecorder getInstance(Context context) {
        if (sInstance == null) {
            synchronized (StarburstAudioRecorder.class) {
                if (sInstance == null) {
                    sInstance = new StarburstAudioRecorder(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * 初始化蓝牙耳机代理
     */
    private void initBluetooth() {
        // Each call builds a new listener and requests a new headset proxy; on devices without
        // Bluetooth, mProfileListener keeps any earlier value.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            SobLog.d(TAG, "设备不支持蓝牙");
            return;
        }

        mProfileListener = new BluetoothProfile.ServiceListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    mBluetoothHeadset = (BluetoothHeadset) proxy;

                    SobLog.d(TAG, "蓝牙耳机服务已连接");

                    List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
                    if (!devices.isEmpty()) {
                        // Only the first connected headset is used; this requests SCO in addition
                        // to the request made by startBluetoothSco.
                        handleBluetoothHeadsetConnected(devices.get(0));
                    }
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    mBluetoothHeadset = null;
                    SobLog.d(TAG, "蓝牙耳机服务断开");
                }
            }
        };

        mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
    }

    /**
     * 当检测到蓝牙耳机连接时调用
     */
    @SuppressLint("MissingPermission")
    private void handleBluetoothHeadsetConnected(BluetoothDevice device) {
        SobLog.d(TAG, "检测到已连接的蓝牙耳机: " + device.getName());

        // Replaces any earlier AudioManager reference and sets communication mode before
        // requesting SCO.
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // 启用蓝牙SCO连接
        mAudioManager.startBluetoothSco();
        mAudioManager.setBluetoothScoOn(true);
    }

    /**
     * 判定逻辑：是否应该通过蓝牙耳机录音
     */
    private boolean isBluetoothAudioRouteActive() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        // True as soon as any input device is a Bluetooth SCO device; otherwise the force setting
        // alone can make it true.
        AudioDeviceInfo[] audioDevices = mAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        for (AudioDeviceInfo info : audioDevices) {
            SobLog.d(TAG, "name = " + info.getProductName() + ", device = " + info.getType());

            // 检测到蓝牙SCO输入设备
            if (info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return true;
            }
        }
        if (shouldForceUseSco()) { // 需要强制使用蓝牙SCO进行录音
            SobLog.d(TAG, "强制使用蓝牙SCO");
            return true;
        }

        return false;
    }

    /**
     * 注册SCO状态监听器
     */
    private void registerScoReceiver() {
        // A registration failure is only logged; startRecording goes on to request SCO, but the
        // capture thread cannot then start from the broadcast.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            mContext.registerReceiver(scoReceiver, filter);
        } catch (Throwable t) {
            SobLog.d(TAG, "register sco receiver fail: " + t.getMessage());
        }
    }

    /**
     * 取消注册SCO监听器
     */
    private void unregisterScoReceiver() {
        try {
            // Throws IllegalArgumentException when the receiver was never registered, which the
            // first catch treats as expected.
            mContext.unregisterReceiver(scoReceiver);
        } catch (IllegalArgumentException e) {
            SobLog.d(TAG, "接收器未注册: " + e.getMessage());
        } catch (Throwable t) {
            SobLog.d(TAG, "unregister sco receiver fail: " + t.getMessage());
        }
    }
}
