/*
 * Plays chunks of raw PCM through a streaming AudioTrack on its own looper thread. play() queues
 * each chunk on a concurrent queue and posts MSG_PLAY. The handler polls one chunk per message,
 * writes it in full, and posts MSG_PLAY again until a poll finds the queue empty, then schedules
 * MSG_PLAY_OVER one second later. stop() empties the queue and drops pending messages, then
 * releases the track under the same lock the handler holds while writing, so the next play() has
 * init() build a new track and looper. The listener hears true when a run starts and false at
 * MSG_PLAY_OVER or stop().
 */
package com.pellanex.sdk.resp;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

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
     * Shared between caller threads and the looper thread: play() sets it, stop() and
     * MSG_PLAY_OVER clear it, and the write loop checks it between writes.
     */
    private boolean isPlaying = false;

    /**
     * This constructor builds the track in the given format, which init() keeps when play()
     * rebuilds it after stop(), and starts the looper thread. It holds no context.
     */
    public AudioPlayer(int sampleRateInHz, int channelConfig, int audioFormat)
    {
        this.sampleRateInHz = sampleRateInHz;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        // The track gets the smallest buffer the platform allows for this format; getMinBufferSize
        // returns a negative error code for a format it does not support.
        bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig,
            audioFormat);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz,
            channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
        audioLooperThread = new AudioLooperThread();
        audioLooperThread.start();
    }

    /**
     * Chunks wait here in arrival order; play() adds from the caller's thread and the handler
     * polls on the looper thread.
     */
    private Queue<byte[]> queueMsg = new ConcurrentLinkedQueue();
    /**
     * Held by the handler for a whole MSG_PLAY step and by stop() while it releases the track, so
     * the track is not released in the middle of a write loop.
     */
    private final Object lock = new Object();

    private Context context;
    /**
     * These initializers run before either constructor body, so the Context constructor builds its
     * track at 16000 Hz, mono, 16-bit PCM, while the format constructor overwrites them before
     * use.
     */
    private int sampleRateInHz = 16000;
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Keeps the application context, but init() is handed the context passed in; a null context
     * throws NullPointerException at getApplicationContext().
     */
    public AudioPlayer(Context context){
        this.context = context.getApplicationContext();
        init(context);
    }

    /**
     * 初始化
     */
    private void init(Context context)
    {
        // The minimum size is taken for 16000 Hz, stereo, 8-bit PCM whatever format is stored; the
        // track below uses that size both as its buffer and as its position notification period.
        bufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRateInHz, channelConfig, audioFormat,
                bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setPositionNotificationPeriod(bufferSize);
        // Every init() call quits the looper thread before it and starts a new one; start() returns
        // once that thread has assigned audioHandler.
        if (audioHandler != null) {
            audioHandler.getLooper().quit();
        }
        audioLooperThread = new AudioLooperThread();
        audioLooperThread.start();

        AudioManager am = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isPlaying()
    {
        // Reads the track's own play state rather than the isPlaying flag: false once stop() has
        // released the track, otherwise true from the first chunk's play() call on, since nothing
        // else here stops the track.
        if (audioTrack == null){
            return false;
        }else {
            return audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        }
    }
    /**
     * 添加source到队列中执行播放
     */
    public void play(final byte[] source)
    {
        // After stop() the track is null, so this rebuilds track, looper and handler; with the
        // format constructor context is null, which init() accepts.
        if (audioTrack == null){
            init(context);
        }

        queueMsg.add(source);
        // The listener hears true only on the switch from idle; a chunk added while a run is going
        // on reports nothing.
        if (!isPlaying)
        {
            isPlaying = true;
            if (audioPlayStateChangeListener != null)
            {
                audioPlayStateChangeListener.onStateChange(true);
            }
        }
        // Posted on every call, even mid-run; each MSG_PLAY chain polls the same queue and ends on
        // its first empty poll, so extra chains only share out the chunks.
        audioHandler.sendEmptyMessage(MSG_PLAY);
    }

    /**
     * 给播放设定状态监听器
     */
    public void setAudioPlayStateChangeListener(
        AudioPlayStateChangeListener audioPlayStateChangeListener)
    {
        this.audioPlayStateChangeListener = audioPlayStateChangeListener;
    }

    /**
     * 停止当前播放的音频
     */
    public void stop()
    {
        Log.d(TAG, "stop");
        isPlaying = false;
        // Clearing the queue and removing queued MSG_PLAY and MSG_PLAY_OVER messages keeps pending
        // chunks from being played after the stop.
        queueMsg.clear();
        audioHandler.removeMessages(MSG_PLAY);
        audioHandler.removeMessages(MSG_PLAY_OVER);
        isPlaying = false;

        // The listener runs on a fresh thread, neither the caller's nor the looper's, and gets
        // whatever isPlaying holds when that thread runs, which a quick play() can already have
        // set back to true.
        new Thread() {
            @Override
            public void run() {
                if (audioPlayStateChangeListener != null)
                {
                    audioPlayStateChangeListener.onStateChange(isPlaying);
                }
            }
        }.start();

        // The track is stopped outside the lock; with isPlaying already false the write loop
        // leaves after its current write, and release() then waits on the lock until the handler's
        // step is done.
        if (audioTrack != null) {
            audioTrack.stop();
        }
        synchronized (lock) {
            if (audioTrack != null)
            {
                audioTrack.release();
                audioTrack = null;
            }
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
                // An interrupted wait restores the interrupt flag and returns, possibly before
                // audioHandler is assigned.
                Thread.currentThread().interrupt();
            }
        }

        public void run()
        {
            super.run();
            // Binds a looper to this thread; the no-argument Handler below attaches to it, so
            // messages are handled here one at a time.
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
                            synchronized (lock) {
                                audioHandler.removeMessages(MSG_PLAY_OVER);
                                Log.i(TAG, "play---111---");

                                // One chunk per message; re-posting MSG_PLAY after each lets other
                                // messages on the looper get a turn between chunks.
                                byte[] data = queueMsg.poll();
                                if (data == null) {
                                    Log.i(TAG, "play data == null");
                                    // Example: the last chunk ends, the next poll finds nothing,
                                    // and MSG_PLAY_OVER fires 1000 ms later unless a play() within
                                    // that second posts MSG_PLAY, whose step removes it first.
                                    audioHandler.sendEmptyMessageDelayed(MSG_PLAY_OVER, 1000);
                                    break;
                                }

                                // A chunk polled while isPlaying is false or the track is null is
                                // dropped unplayed; the chain still re-posts below.
                                if ((audioTrack != null) && isPlaying) {
                                    audioTrack.play();
                                    int lastBytes = data.length;
                                    // Each write goes on from where the last one stopped, until
                                    // the chunk is used up, the track answers an error code, or
                                    // stop() clears isPlaying or nulls the track.
                                    while (lastBytes > 0 && (audioTrack != null) && isPlaying) {
                                        try {
                                            // Example: a 3200-byte chunk whose first write takes
                                            // 2048 leaves lastBytes at 1152, so the next write
                                            // starts at offset 3200 - 1152 = 2048.
                                            int written = audioTrack.write(data, data.length - lastBytes, lastBytes);
                                            if (written < 0) break;
                                            lastBytes -= written;
                                        } catch (Exception e) {
                                            Log.e(TAG, "play---Exception---" + e.getMessage());
                                        }
                                    }

                                    Log.i(TAG, "play---end---");
                                }

                                // Re-posted whatever happened above, so the chain runs until a
                                // poll finds the queue empty.
                                audioHandler.sendEmptyMessage(MSG_PLAY);
                            }
                            break;
                        case MSG_PLAY_OVER:
                            // Runs on the looper thread; only the flag and the listener change,
                            // the track itself is not stopped.
                            isPlaying = false;
                            Log.i(TAG, "MSG_PLAY_OVER");
                            if (audioPlayStateChangeListener != null) {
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
     * Called with true when play() starts a run from idle, and with false from MSG_PLAY_OVER or
     * stop().
     */
    public interface AudioPlayStateChangeListener
    {
        void onStateChange(boolean playState);
    }

}
