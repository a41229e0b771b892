/*
 * Plays raw PCM chunks, given as byte arrays or whole files, through a streaming AudioTrack on a
 * dedicated looper thread. Both play() methods queue data, and only when isPlaying is false do
 * they set it, tell the listener true and post one MSG_PLAY. The handler then polls one chunk per
 * message, writes it in full and re-posts while isPlaying holds. An empty poll schedules
 * MSG_PLAY_OVER one second later, which clears the flag and tells the listener false. stop()
 * releases the track on the caller's thread, so the next play() rebuilds track and looper through
 * init().
 */
package com.pellanex.sdk.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.pellanex.sdk.TaggedLogger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class AudioPlayer
{
    private AudioTrack audioTrack;
    private int bufferSize;
    private AudioLooperThread audioLooperThread;
    private AudioPlayStateChangeListener audioPlayStateChangeListener;
    private Handler audioHandler;
    private final int MSG_PLAY = 101;
    private final int MSG_PLAY_OVER = 102;
    private String TAG = "AudioPlayer";
    private List<byte[]> playList = new ArrayList();
    /**
     * Set by play(), MSG_PLAY and setPlaying(), cleared by stop(), MSG_PLAY_OVER and setPlaying();
     * it gates both posting MSG_PLAY and continuing the write loop.
     */
    private boolean isPlaying = false;
    private byte[] cacheAudio = new byte[0];
    /**
     * Builds the track through init() with the field defaults of 16000 Hz, mono, 16-bit PCM, which
     * are set before this body runs.
     */
    public AudioPlayer()
    {
        init();
    }
    /**
     * Synchronized with play(byte[]), so two callers cannot both see isPlaying false and each
     * start a MSG_PLAY chain.
     */
    public synchronized void play(String path){
        if (audioTrack == null){
            init();
        }
        TaggedLogger.logWithTag("play--",path,TAG);
        FileInputStream inputStream;
        BufferedInputStream bis ;
        try {
            inputStream = new FileInputStream(path);
            bis = new BufferedInputStream(inputStream);
            // The whole file goes into one array sized by available() and is queued as a single
            // chunk; nothing here parses it, so its bytes must already be raw samples in the
            // player's format.
            byte[] audioData = new byte[inputStream.available()];
            bis.read(audioData);
            inputStream.close();
            bis.close();
            queueMsg.add(audioData);
        } catch (IOException e) {
            // On an IOException nothing is queued, yet the code below still starts a run if idle:
            // MSG_PLAY polls nothing and MSG_PLAY_OVER reports false one second later.
            e.printStackTrace();
        }
        //如果当前还有声音未播放 则不做任何操作
        SobLog.d(TAG,"play--"+isPlaying);
        if (!isPlaying){
            isPlaying = true;
            if (audioPlayStateChangeListener != null){
                audioPlayStateChangeListener.onStateChange(true);
            }
            audioHandler.sendEmptyMessage(MSG_PLAY);
        }
    }
    /**
     * This constructor builds the track in the given format, which init() keeps when play()
     * rebuilds it after stop(), and starts the looper thread.
     */
    public AudioPlayer(int sampleRateInHz, int channelConfig, int audioFormat)
    {
        this.sampleRateInHz = sampleRateInHz;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig,
            audioFormat);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz,
            channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
        audioLooperThread = new AudioLooperThread();
        audioLooperThread.start();
    }

    /**
     * These initializers run before each constructor body, so init() from the no-argument
     * constructor sees 16000 Hz, mono, 16-bit PCM, and the format constructor overwrites them
     * first.
     */
    private Queue<byte[]> queueMsg = new ConcurrentLinkedQueue();
    private int sampleRateInHz = 16000;
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * 添加source到队列中执行播放
     */
    public synchronized void play(final byte[] source)
    {
        if (audioTrack == null){
            init();
        }

        queueMsg.add(source);
        //如果当前还有声音未播放 则不做任何操作
        if (!isPlaying)
        {
            // A chunk added during a run posts nothing; the running chain picks it up from the
            // queue.
            isPlaying = true;
            if (audioPlayStateChangeListener != null)
            {
                audioPlayStateChangeListener.onStateChange(true);
            }
            audioHandler.sendEmptyMessage(MSG_PLAY);
        }
    }

    /**
     * 初始化
     */
    private void init()
    {
        // The minimum size is taken for 16000 Hz, stereo, 16-bit PCM whatever format is stored;
        // the track uses it as its buffer size and notification period.
        bufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
            sampleRateInHz, channelConfig, audioFormat,
            bufferSize, AudioTrack.MODE_STREAM);

        audioTrack.setPositionNotificationPeriod(bufferSize);

        // Every init() call quits the looper thread before it and starts a new one; start() returns
        // once that thread has assigned audioHandler.
        if (audioHandler != null){
            audioHandler.getLooper().quit();
        }
        audioLooperThread = new AudioLooperThread();
        audioLooperThread.start();
    }

    public boolean isPlaying()
    {
        // Returns the flag, not the track state, so it stays true for up to one second after the
        // last chunk, until MSG_PLAY_OVER runs.
        return isPlaying;
    }

    /**
     * 给播放设定状态监听器
     */
    public void setAudioPlayStateChangeListener(
        AudioPlayStateChangeListener audioPlayStateChangeListener)
    {
        this.audioPlayStateChangeListener = audioPlayStateChangeListener;
    }

    public void setPlaying(boolean playing)
    {
        // Writing false halts the write loop after its current write and stops the chain from
        // re-posting; writing true while no chain runs makes play() queue data without posting
        // MSG_PLAY.
        isPlaying = playing;
    }

    /**
     * 停止当前播放的音频
     */
    public void stop()
    {
        isPlaying = false;
        // Clearing isPlaying first makes the write loop on the looper thread stop at its next
        // check; the track is then released and nulled here on the caller's thread.
        if (audioTrack != null){
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        audioHandler.removeMessages(MSG_PLAY);
        audioHandler.removeMessages(MSG_PLAY_OVER);
        SobLog.d(TAG,"stop--");
        queueMsg.clear();
        // Called on the caller's thread, with false.
        if (audioPlayStateChangeListener != null){
            audioPlayStateChangeListener.onStateChange(isPlaying);
        }
    }

    /**
     * 处理线程
     */
    public class AudioLooperThread extends Thread
    {
        /**
         * One count, released in run() once audioHandler exists and before Looper.loop() blocks.
         */
        private final CountDownLatch handlerMade = new CountDownLatch(1);

        private AudioLooperThread() {}

        /**
         * Starts the thread and waits until run() has made audioHandler, so play() and stop() can
         * use it as soon as the player is built.
         */
        @Override
        public void start()
        {
            super.start();
            try {
                handlerMade.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public void run()
        {
            super.run();
            Looper.prepare();
            audioHandler = new Handler()
            {

                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);
                    switch (msg.what)
                    {
                        case MSG_PLAY:
                            // Set on each message, so a setPlaying(false) made while a MSG_PLAY is
                            // still queued is undone when that message runs.
                            isPlaying = true;
                            audioHandler.removeMessages(MSG_PLAY_OVER);
                            Log.i(TAG, "play---111---");
                            byte[] data = queueMsg.poll();
                            if (data == null)
                            {
                                // Example: once the queue is empty, isPlaying stays true for the
                                // next 1000 ms with no chain running, so a play() in that window
                                // only queues its chunk, which then waits for the next play()
                                // after MSG_PLAY_OVER clears the flag.
                                audioHandler.sendEmptyMessageDelayed(MSG_PLAY_OVER, 1000);
                                break;
                            }
                            if (audioTrack != null)
                            {
                                audioTrack.play();
                                int lastBytes = data.length;
                                // Each write goes on from where the last one stopped, until the
                                // chunk is used up, the track answers an error code, the track is
                                // nulled by stop(), or isPlaying turns false.
                                while (lastBytes > 0 && audioTrack != null && isPlaying)
                                {
                                    try
                                    {
                                        // Example: a 4000-byte chunk written 1024 bytes at a time
                                        // starts at offsets 0, 1024, 2048 and 3072 as lastBytes
                                        // falls from 4000 to 2976, 1952 and 928.
                                        int written = audioTrack.write(data, data.length - lastBytes, lastBytes);
                                        if (written < 0) break;
                                        lastBytes -= written;
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e(TAG, "play---Exception---" + e.getMessage());
                                    }
                                }

                                Log.i(TAG, "play---end---");
                            }
                            // When the flag has been cleared the chain ends without scheduling
                            // MSG_PLAY_OVER; stop() reports false itself, while setPlaying(false)
                            // reports nothing.
                            if (isPlaying){
                                audioHandler.sendEmptyMessage(MSG_PLAY);
                            }
                            break;
                        case MSG_PLAY_OVER:
                            // Runs on the looper thread; only the flag and the listener change,
                            // the track is not stopped.
                            isPlaying = false;
                            if (audioPlayStateChangeListener != null)
                            {
                                audioPlayStateChangeListener.onStateChange(isPlaying);
                            }
                            break;
                    }

                }
            };
            handlerMade.countDown();
            Looper.loop();
        }
    }

    /**
     * Told true when a play() call starts a run from idle, and false from MSG_PLAY_OVER or stop().
     */
    public interface AudioPlayStateChangeListener
    {
        void onStateChange(boolean playState);
    }
}
