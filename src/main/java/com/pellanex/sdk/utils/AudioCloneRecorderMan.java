/*
 * Records 24000 Hz mono 16-bit PCM from the voice-communication source on a background thread and
 * hands each filled buffer to one listener. A single shared instance keeps the recorder and its
 * thread. startRecording() checks the record permission, stops any current recording, builds a new
 * AudioRecord and starts the read loop, while stopRecording() stops and releases the recorder.
 */
package com.pellanex.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class AudioCloneRecorderMan {
    /**
     * volatile, so the double-checked getInstance() never hands out a partly built instance.
     */
    private static volatile AudioCloneRecorderMan sInstance = null;
    private String TAG = "AudioCloneRecorderMan";
    private AudioRecord audioRecord;
    private int bufferSize;
    private boolean isRecording = false;
    private byte[] cacheAudio = new byte[0];
    private int cacheSize = 2048;
    private Context mContext;
    private Thread audioThread;
    public interface onBuffChange{
        public void onChange(byte[] bufferd);
    }
    private onBuffChange onBuffChange;
    private AudioManager audioManager;

    public static AudioCloneRecorderMan getInstance() {
        if (sInstance == null) {
            synchronized (AudioCloneRecorderMan.class) {
                if (sInstance == null) {
                    sInstance = new AudioCloneRecorderMan();
                }
            }
        }
        return sInstance;
    }

    public void setOnBuffChange(onBuffChange onBuffChange) {
        this.onBuffChange = onBuffChange;
    }

    /**
     * 开始录音
     */
    public void startRecording(Context context) {
        mContext = context.getApplicationContext();
        bufferSize = AudioRecord.getMinBufferSize(24000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Log.d(TAG, "bufferSize--" + bufferSize);
        // Without permission it returns after logging and before stopRecording(), so a recording
        // already running goes on.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "startRecording--no Permission");
            return;
        }
        stopRecording();
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION
                ,24000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
                ,bufferSize);
        dostart();
    }
    private void dostart(){
        if(this.audioThread!=null){
            this.audioThread.interrupt();
            this.audioThread = null;
        }
        if(this.audioThread!=null){
            this.audioThread.interrupt();
            this.audioThread = null;
        }
        if (audioRecord != null) {
            isRecording = true;
            Log.d(TAG, "startRecording--");
            // The thread keeps its own reference, so a later startRecording() replacing
            // audioRecord does not change which recorder this loop reads.
            final AudioRecord record = audioRecord;
            this.audioThread = new Thread(()->{
                record.startRecording();
                // Sized to the minimum buffer computed in startRecording(); the same array is
                // refilled by every read().
                byte[] bufferd = new byte[bufferSize];
                int count = 0;
                while(count >= 0) {
                    count = record.read(bufferd, 0, bufferSize);
                    Log.d(TAG, "startRecording--"+count);
                    // A negative result skips the callback and the while test then ends the loop,
                    // which is how this thread finishes.
                    if (count < 0) {
                        continue;
                    }
                    if(this.onBuffChange!=null){
                        // The listener gets the whole array, not just count bytes, on this thread,
                        // and the next read() overwrites it, so a listener that keeps data must
                        // copy it first.
                        this.onBuffChange.onChange(bufferd);
                    }
                }
            },"AudioRecorderThread");
            this.audioThread.start();
        }
    }
    /**
     * 停止录音
     */
    public void stopRecording() {
        SobLog.d(TAG, "stopRecording--");
        // Acts only while a recording is flagged; audioRecord keeps pointing at the released
        // recorder afterwards.
        if (isRecording && audioRecord != null) {
            isRecording = false;
            audioRecord.stop();
            audioRecord.release();
        }
        if(audioManager!=null) {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
    }
}
