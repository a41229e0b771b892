/*
 * Opens a Bluetooth SCO link and, once it reports connected, records 16 kHz mono 16-bit PCM from
 * the microphone on a background thread. start registers a receiver for SCO state broadcasts and
 * asks the AudioManager to open SCO. On connect, the receiver unregisters itself and starts
 * recording. stop clears the recording flag, releases the receiver and the AudioRecord, and
 * restores the normal audio mode. The recorded data is only counted in the logs.
 */
package com.pritezo.aibuds

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.core.app.ActivityCompat

class BluetoothScoRecorder(private val context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    @Volatile
    private var isRecording = false
    private var scoReceiver: BroadcastReceiver? = null
    private var audioRecord: AudioRecord? = null

    fun start() {
        // Returns before registering anything or changing the audio mode when SCO outside a call
        // is unsupported.
        if (!audioManager.isBluetoothScoAvailableOffCall) {
            Log.e("SCO", "设备不支持 SCO")
            return
        }

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)) {
                    AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                        Log.i("SCO", "SCO connected start record")
                        // Unregistering here makes the receiver one-shot, so it sees no later
                        // state changes after the first connect.
                        context?.unregisterReceiver(this)
                        scoReceiver = null
                        startRecording()
                    }

                    AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                        Log.i("SCO---", "SCO disConnected")
                    }
                }
            }
        }

        // A receiver left over from an earlier start that never saw CONNECTED is unregistered
        // first, so repeated start calls hold at most one registration.
        scoReceiver?.let { context.unregisterReceiver(it) }
        scoReceiver = receiver
        context.registerReceiver(receiver, android.content.IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
        audioManager.startBluetoothSco()
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isBluetoothScoOn = true
    }

    private fun startRecording() {
        val sampleRate = 16000
        val bufferSize = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // Without RECORD_AUDIO permission it returns silently, leaving SCO on and isRecording
        // false until stop is called.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize
        )
        audioRecord = record

        record.startRecording()
        isRecording = true

        // Reads the recorded audio and only logs how much was read
        Thread {
            val data = ByteArray(bufferSize)
            while (isRecording) {
                val read = record.read(data, 0, bufferSize)
                if (read > 0) {
                    Log.d("SCO---", "read size: $read")
                }
            }
        }.start()
    }

    fun stop() {
        isRecording = false
        scoReceiver?.let { context.unregisterReceiver(it) }
        scoReceiver = null
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null

        audioManager.stopBluetoothSco()
        audioManager.isBluetoothScoOn = false
        audioManager.mode = AudioManager.MODE_NORMAL
    }
}
