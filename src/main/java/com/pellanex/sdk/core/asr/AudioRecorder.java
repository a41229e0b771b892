/*
 * Buffers raw audio bytes from a BaseAudioRecorder and hands them to an IVoiceRecordCallback in
 * chunks of at least sendSize bytes. When debugging is enabled, it also copies every byte to a
 * timestamped file. startRecording clears the shared buffer, opens the debug stream if needed,
 * then starts the recorder with a state listener. That listener attaches the data listener once
 * the recorder reports it has started, and detaches it on error or stop. stopRecording is meant to
 * follow startRecording: it sends any partial chunk, stops the recorder, clears its listeners and
 * closes the debug stream. Every buffer access locks the buffer itself, so the data listener and
 * stopRecording cannot interleave.
 */
package com.pellanex.sdk.core.asr;

import android.content.Context;
import android.os.Environment;

import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.core.asr.callback.IVoiceRecordCallback;
import com.pellanex.sdk.core.recorder.BaseAudioRecorder;
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder;
import com.pellanex.sdk.utils.SobLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AudioRecorder {

    private static final String TAG = "SpeechProcessAudioRecoder";

    private File currentRecordFile;
    private BufferedOutputStream fileOutputStream; // 持续写入的输出流


    public static final int SAMPLE_RATE_IN_HZ = 16000;

    public static final int audioSendIntervalMs = 240;  // 发送间隔（毫秒）
    /**
     * This static flag is shared by every instance and is read again at start, on each incoming
     * frame and at stop, so its value is not fixed for one session.
     */
    public static boolean enableDebugSaveToFile = false;

    /**
     * 16000 / 1000 gives 16 samples per millisecond, and 16 × 240 × 2 gives a threshold of 7680
     * bytes. The division is exact because 16000 is a multiple of 1000.
     */
    public int sendSize = SAMPLE_RATE_IN_HZ / 1000 * audioSendIntervalMs * 2;

    private IVoiceRecordCallback iVoiceRecordCallback;

    private BaseAudioRecorder currentRecorder;
    /**
     * Collects bytes until the threshold is reached. It also serves as the lock object for the
     * listener and stopRecording.
     */
    ByteArrayOutputStream bufferedOutputStream = new ByteArrayOutputStream();

    /**
     * Delegates to the overload below, using the shared recorder from StarBurstSdk.
     */
    public void startRecording(Context apiService, IVoiceRecordCallback iVoiceRecordCallback) {
        startRecording(StarBurstSdk.getInstance().getAudioRecorder(),iVoiceRecordCallback);
    }

    /**
     * Stores the callback and recorder so that stopRecording can flush to the same callback and
     * stop the same recorder.
     */
    public void startRecording(BaseAudioRecorder recorder, IVoiceRecordCallback iVoiceRecordCallback) {
        this.iVoiceRecordCallback = iVoiceRecordCallback;
        currentRecorder = recorder;
        synchronized (bufferedOutputStream) {
            // Discards bytes left from a previous session, so the first chunk holds only new
            // audio.
            bufferedOutputStream.reset();
        }
        if (enableDebugSaveToFile) {
            String dir = getFileRoot();
            File file = new File(dir, "debugrecord");
            if (!file.exists()) {
                file.mkdirs();
            }
            // 创建目录和文件
            String timeline = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // The name resolves only to the second, so two starts within the same second reuse one
            // name, and FileOutputStream truncates the earlier file.
            String fileName = "record_" + timeline + ".data";
            currentRecordFile = new File(file, fileName);
            SobLog.d(TAG, "currentRecordFile =" + currentRecordFile.getAbsolutePath());

            // 初始化持续输出流
            try {
                fileOutputStream = new BufferedOutputStream(new FileOutputStream(currentRecordFile));
            } catch (Exception e) {
                e.printStackTrace();
                // If the file cannot be opened, recording still goes ahead; only the debug copy is
                // skipped.
                fileOutputStream = null;
            }
        }

        // Each frame is appended whole, so a chunk can exceed sendSize. For example, with
        // 3200-byte frames the buffer holds 9600 bytes after the third frame (9600 ≥ 7680), and
        // all 9600 bytes go out in one call. With no callback set, bytes keep piling up until
        // stopRecording.
        BaseAudioRecorder.AudioDataFiredListener audioDataFiredListener = (audioData -> {

            try {
                synchronized (bufferedOutputStream) {
                    bufferedOutputStream.write(audioData);

                    // 持续写入文件（如果流已初始化）
                    if(enableDebugSaveToFile) {
                        if (fileOutputStream != null) {
                            fileOutputStream.write(audioData);
                        }
                    }

                    if (bufferedOutputStream.size() >= sendSize && this.iVoiceRecordCallback != null) {
                        byte[] sendData = bufferedOutputStream.toByteArray();
                        this.iVoiceRecordCallback.onVoiceRecord(sendData);
                        // The reset follows the callback, inside the lock, so stopRecording waits
                        // until the callback returns and cannot resend the same bytes.
                        bufferedOutputStream.reset();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        });

        // The data listener is attached only when the recorder reports that it has started, so no
        // frames are buffered before that.
        recorder.startRecording(new IBaseAudioRecorder.RecorderStateListener() {
            @Override
            public void onStarted() {
                // Forwards to the four-argument form with placeholder values; the format details
                // are not used here.
                onStarted("raw", "raw", 0, 0);
            }

            @Override
            public void onStarted(String audioForm, String audioCode, int sampleRate, int channelCount) {
                recorder.addOnAudioDataFiredListener(audioDataFiredListener);
            }

            @Override
            public void onError(String errorMsg) {
                recorder.removeOnAudioDataFiredListener(audioDataFiredListener);
                if (AudioRecorder.this.iVoiceRecordCallback != null) {
                    // Any recorder error reaches the caller as code 1000, with the recorder's
                    // message appended.
                    AudioRecorder.this.iVoiceRecordCallback.onRecordError(1000, "audioRecoder error： " + errorMsg);
                }
            }

            @Override
            public void onFileSaved(String filePath) {
                if (AudioRecorder.this.iVoiceRecordCallback != null) {
                    AudioRecorder.this.iVoiceRecordCallback.onFileSaved(filePath);
                }
            }

            @Override
            public void onStopped() {
                recorder.removeOnAudioDataFiredListener(audioDataFiredListener);
                if (AudioRecorder.this.iVoiceRecordCallback != null) {
                    AudioRecorder.this.iVoiceRecordCallback.onStop();
                }
            }
        });
    }


    /**
     * Returns an empty string when the SDK has no context. Otherwise it prefers the app's external
     * files directory and falls back to internal storage.
     */
    private String getFileRoot() {

        if (StarBurstSdk.getInstance().getSdkContext() == null) {
            return "";
        }
        // 外部存储已挂载时优先使用应用的外部文件目录
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File rootFile = StarBurstSdk.getInstance().getSdkContext().getExternalFilesDir(null);
            // getExternalFilesDir can return null even while storage is mounted, hence the
            // fallback below.
            if (rootFile != null) {
                return rootFile.getAbsolutePath();
            }
        }
        // 否则使用内部存储目录
        return StarBurstSdk.getInstance().getSdkContext().getFilesDir().getAbsolutePath();
    }

    public void stopRecording() {
        // Sends whatever is left below the threshold, so the tail of the audio is not lost; an
        // empty buffer sends nothing.
        synchronized (bufferedOutputStream) {
            int size = bufferedOutputStream.size();
            if (iVoiceRecordCallback != null && size > 0) {
                byte[] sendData = bufferedOutputStream.toByteArray();
                iVoiceRecordCallback.onVoiceRecord(sendData);
                bufferedOutputStream.reset();
            }
        }
        // If startRecording never set a recorder, the SDK's shared recorder is stopped instead.
        if(currentRecorder != null){
            currentRecorder.stopRecording();
            currentRecorder.clearListeners();
        }else {
            StarBurstSdk.getInstance().getAudioRecorder().stopRecording();
            StarBurstSdk.getInstance().getAudioRecorder().clearListeners();
        }
        // 关闭文件流
        try {
            if(enableDebugSaveToFile) {
                if (fileOutputStream != null) {
                    fileOutputStream.flush(); // 确保缓冲区数据写入文件
                    fileOutputStream.close();
                    fileOutputStream = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
