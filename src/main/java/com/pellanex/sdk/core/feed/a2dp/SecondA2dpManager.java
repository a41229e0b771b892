/*
 * Plays 16 kHz mono 16-bit PCM through a streaming AudioTrack, reading it from a per-content cache
 * file and downloading that file with OkHttp first when it is missing or empty. a2dpPlayStart
 * first flags any earlier session to stop and waits for it to release, then resets the flags and
 * runs the whole session on a new single-thread executor: create the track, acquire a wake lock,
 * check the cache or download, stream to the track, and release. a2dpPlayStop only flips
 * mIsStopped and mIsPlaying and reports onPlayEnd; the worker's read and write loops poll those
 * flags to exit, and the worker's finally does the releasing. The track, executor, OkHttp call and
 * response, input stream and callback fields are shared by the caller thread and the worker,
 * coordinated only through the AtomicBoolean flags and an identity check on mPlayExecutor.
 */
package com.pellanex.sdk.core.feed.a2dp;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.PowerManager;
import android.os.SystemClock;

import com.pellanex.sdk.ExceptionLogger;
import com.pellanex.sdk.StarBurstSdk;
import com.pellanex.sdk.TaggedLogger;
import com.pellanex.sdk.common.okhttp.OkHttpUtils;
import com.pellanex.sdk.common.okhttp.request.RequestCall;
import com.pellanex.sdk.core.feed.FeedManager;
import com.pellanex.sdk.core.ntp.NtpTimeSync;
import com.pellanex.sdk.utils.SobLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;

/**
 * 自定义 A2DP 播放器：下载/缓存 PCM 文件并通过 AudioTrack 播放
 * 核心能力：
 * 1. 缓存复用：缓存文件存在且有效时直接播放，否则先下载到缓存
 * 2. 播放控制：开始（start）、停止（stop），开始前等待上一次播放的资源释放
 * 3. 中断机制：播放或下载中可响应停止命令，及时中断写入线程
 */
public class SecondA2dpManager extends BaseA2dpManager {

    // ======================= 日志标识 =======================
    private static final String TAG = "SecondA2dpManager";

    /**
     * With 16-bit mono samples, one second of audio is 16000 × 2 = 32000 bytes; the silence and
     * pre-buffer sizes are derived from this.
     */
    private static final int PCM_SAMPLE_RATE = 16000;
    private static final int PCM_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO ;      // 单声道
    private static final int PCM_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;   // 16位PCM
    /**
     * The track buffer is the platform minimum times this; continuePlayRemainingData uses its own
     * literal 16 for the chunk size, so the two match only while this stays 16.
     */
    private static final int BUFFER_MULTIPLE = 16;                  // 写入缓冲区为最小缓冲区的倍数
    /**
     * Compared with the difference of two NtpTimeSync.getAdjustedTime readings in
     * waitAndStopPrevPlay.
     */
    private static final long RELEASE_WAIT_TIMEOUT = 2000; // 最大等待2000ms（2秒），超时则强制释放

    private static final String CACHE_PREFIX = "";
    /**
     * Appended to the contentId in getCacheFile, so "abc" is cached as "abc.pcm".
     */
    private static final String CACHE_SUFFIX = ".pcm"; // PCM文件后缀

    // ======================= 播放控制 =======================
    // 播放状态：是否正在播放（true=播放中，false=停止）
    private AtomicBoolean mIsPlaying = new AtomicBoolean(false);
    // 停止标志：触发后播放线程立即终止
    private AtomicBoolean mIsStopped = new AtomicBoolean(false);
    /** 资源释放标志：是否正在释放资源 */
    private AtomicBoolean mIsReleasing = new AtomicBoolean(false);
    // ======================= 核心播放组件 =======================
    private AudioTrack mAudioTrack;
    /** 下载状态标志（true=下载中，false=未下载/下载完成/已停止）*/
    private AtomicBoolean mIsDownloading = new AtomicBoolean(false);
    /**
     * A new executor per session. The task's finally compares it with the executor it was started
     * on, so a task whose executor was replaced or cleared skips releaseCurrentResources. Being
     * non-null also keeps waitAndStopPrevPlay waiting.
     */
    private ExecutorService mPlayExecutor; // 核心：单线程池（保证线程有序性）
    /**
     * Created on the caller thread in initWakeLock, acquired with a timeout on the worker, and
     * released in either release path only while held.
     */
    private PowerManager.WakeLock mWakeLock; // 系统唤醒锁：防止后台休眠
    /**
     * Set to the cache file stream in readCacheAndPlay and read by continuePlayRemainingData;
     * releaseCurrentResources closes it again and clears it.
     */
    private InputStream mPcmInputStream; // PCM输入流

    /**
     * Cleared in releaseCurrentResources. notifyPlayFail and a2dpPlayStop report these fields, not
     * the arguments the task was started with.
     */
    private String mCurrentContentId; // 当前播放的ContentId
    private String mCurrentUrl;

    /**
     * Cleared by waitAndStopPrevPlay, a2dpPlayStop and releaseCurrentResources. Only
     * notifyPlayFail and a2dpPlayStop use it; onPlayStart and onPlayEnd from the worker go to the
     * callback argument.
     */
    private IA2dpCallback mCallback; // 播放状态回调（onPlayStart/onPlayEnd/onPlayFail）

    /** OkHttp 请求调用、响应对象（释放时需取消/关闭，避免资源泄漏）*/
    private RequestCall mOkHttpCall;
    /**
     * Closed and nulled in downloadToCache's finally, so after a download the release path usually
     * finds nothing left here.
     */
    private Response mOkHttpResponse;
    /**
     * Written as zeros right after play(): 16000 × 2 × 300 / 1000 = 9600 bytes.
     */
    private static final int START_SILENCE_MS = 300;

    private static final int PRE_BUFFER_MS = 0; // 预填充0ms
    // ======================= 核心：开始播放 =======================
    @Override
    public void a2dpPlayStart(final String contentId, final String url, final IA2dpCallback callback) {
        SobLog.d(TAG, "a2dpPlayStart: contentId=" + contentId + ", url=" + url);

        // Runs on the caller thread and blocks it until the old session is gone or the timeout
        // forces a release.
        waitAndStopPrevPlay();  // 重点：停止上一个播放，等待其资源释放完成
        // 赋值关键成员（在等待旧播放释放之后赋值，避免被清空）
        mCallback = callback;
        // Assigned only after the wait, because waitAndStopPrevPlay clears mCallback and the old
        // session's release clears these fields.
        mCurrentContentId = contentId;
        mCurrentUrl = url;
        // 重置播放状态（防止上一次残留状态影响）
        mIsPlaying.set(false);
        // waitAndStopPrevPlay left this true to end the old loops; it must be false before the new
        // task starts, or every loop and check would treat the new session as stopped.
        mIsStopped.set(false);
        mIsDownloading.set(false);

        // 初始化系统唤醒锁（防止后台播放时系统休眠）
        initWakeLock();

        // 单线程池（保证播放、写入、回调线程有序执行）
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        // Published before execute so that the task's finally identity check and a later
        // waitAndStopPrevPlay both see this session's executor.
        mPlayExecutor = executor;
        executor.execute(() -> {
            try {
                // 1. 初始化 AudioTrack 2. 检查 AudioTrack 与唤醒锁是否初始化成功
                if ( mIsStopped.get()) {  SobLog.d(TAG, "播放任务已停止，跳过初始化");  return; }
                // initAudioTrack leaves mAudioTrack null on failure. mWakeLock is null when
                // PowerManager was unavailable or creating the lock threw. Either case is reported
                // through notifyPlayFail, which stays silent if already stopped.
                if (!initAudioTrack() || mWakeLock == null ) {
                    notifyPlayFail("AudioTrack 或唤醒锁初始化失败");
                    return;
                }
                // A timed acquire, so the lock lapses by itself after 600000 ms even if playback
                // is still running.
                mWakeLock.acquire(10 * 60 * 1000L); // 10分钟最大时长
                // Blocks the worker for the whole download and playback. It returns after
                // onPlayEnd, after a failure report, or when stopped.
                checkCacheAndPlay(contentId, url, callback);
            }catch (Exception e) {
                // Also catches the IllegalArgumentException that getCacheFile throws for a
                // contentId resolving outside the cache directory, so that case becomes onPlayFail
                // as well.
                SobLog.d(TAG, "播放异常: " + e.getMessage());
                notifyPlayFail("播放异常: " + e.getMessage());
            } finally {
                SobLog.d(TAG, "结束播放 ");
                // This runs on every exit path, including early returns, failures and
                // interruption, unless a newer session has already replaced this executor.
                if (mPlayExecutor == executor) {
                    // Skipped when forceReleaseResources has already nulled mPlayExecutor, or when
                    // a newer session has replaced it, so an old task cannot tear down the new
                    // session's track.
                    releaseCurrentResources();
                }
            }
        });
    }

    /**
     * 标记停止上一次播放，并等待其资源释放（超时则强制释放）
     */
    private void waitAndStopPrevPlay() {
        // Sets the stop flag, then polls every 50 ms until the old session's state is gone. If
        // that takes longer than RELEASE_WAIT_TIMEOUT, it releases the old resources itself from
        // this thread.
        SobLog.d(TAG, "waitAndStopPrevPlay start");
        // 1. 快速触发停止标志
        mIsStopped.set(true);
        // With the stop flag already set, neither notifyPlayFail nor a2dpPlayStop can reach the
        // old session's callback.
        mCallback = null; // 立即清空旧回调
        // 2. 记录开始等待时间
        long startWaitTime = NtpTimeSync.getAdjustedTime();

        // 循环等待资源释放（每50ms检查一次，避免 CPU 空转）
        while ( mIsReleasing.get() || mAudioTrack != null || mIsDownloading.get() || mPlayExecutor != null ) {
            // On the first call all four are clear, so the loop does not run. Otherwise
            // mIsDownloading is cleared by downloadToCache's finally, and the track and executor
            // by the old task's releaseCurrentResources.
            long waitedTime = NtpTimeSync.getAdjustedTime() - startWaitTime;
            // 超时保护：等待超过 RELEASE_WAIT_TIMEOUT 强制退出
            if (waitedTime > RELEASE_WAIT_TIMEOUT) {
                // Reached after more than 2000 ms, so the total wait is at most about 2050 ms plus
                // the time of the final getAdjustedTime.
                SobLog.d(TAG, "资源释放超时，强制终止旧资源");

                // Nulls mPlayExecutor, so the old task's finally skips releaseCurrentResources and
                // cannot clear fields the new session is about to set.
                forceReleaseResources();
                // 重置临时资源，避免新访问旧资源（防止空指针）
                mAudioTrack = null;
                break;
            }
            // 短暂休眠等待（50ms，平衡等待速度和 CPU 占用）
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The loop ends here without calling forceReleaseResources.
                Thread.currentThread().interrupt(); // 恢复中断标志
                break;
            }

        }
        // Logged the same way whether the loop ended normally, by timeout or by interrupt.
        long totalWaitTime = NtpTimeSync.getAdjustedTime() - startWaitTime;
        SobLog.d(TAG, "旧资源已彻底释放（等待时长：" + totalWaitTime + "ms）");
    }


    /**
     * Reuses a non-empty cache file directly; otherwise downloads into it and plays it only if the
     * download succeeded, was not stopped, and produced a non-empty file.
     */
    private void checkCacheAndPlay(String contentId, String url, final IA2dpCallback callback) throws IOException {
        // ======================= 缓存逻辑：存在就复用，否则下载 =======================
        File cacheFile = getCacheFile(contentId);

        // 1. 缓存校验：存在且有效，直接复用
        if (checkCacheValid(cacheFile)) {
            SobLog.d(TAG, "缓存存在且有效，直接播放: " + cacheFile.getAbsolutePath());
            readCacheAndPlay(cacheFile, callback, contentId, url);
            return;
        }

        // 2. 缓存无效：下载PCM到缓存文件
        TaggedLogger.log("缓存不存在，开始下载: ", url, TAG);
        // downloadToCache recomputes the same cache path from contentId, so cacheFile below refers
        // to the file it wrote.
        boolean downloadSuccess = downloadToCache(url, contentId);

        // 检查是否已停止
        if (mIsStopped.get()) {
            // Returns without onPlayFail. When stopped, downloadToCache also returns false, and
            // this keeps that case out of the failure branch.
            SobLog.d(TAG, "下载过程中收到停止指令，放弃播放");
            return;
        }

        // 3. 下载成功：读取缓存播放
        if (downloadSuccess )   {
            // A successful response with an empty body leaves a zero-length file, which fails this
            // check and is reported as an invalid download.
            if(checkCacheValid(cacheFile)){
                SobLog.d(TAG, "下载成功，开始播放: " + cacheFile.getAbsolutePath());
                readCacheAndPlay(cacheFile, callback,contentId,url);
            }else{
                notifyPlayFail("下载文件无效");
            }
        }  else {
            // 4. 下载失败：回调播放失败
            notifyPlayFail("PCM文件下载失败");
        }
    }

    /**
     * Runs on the caller thread while the old worker may still be using these objects. One catch
     * covers all steps, so an exception in an earlier step skips the later ones.
     */
    private void forceReleaseResources() {
        try {
            // 1. 强制停止 AudioTrack 播放
            if (mAudioTrack != null) {
                mAudioTrack.stop(); // 立即停止播放
                mAudioTrack.flush(); // 清空缓冲区
                mAudioTrack.release(); // 释放音频硬件资源
                mAudioTrack = null;
            }
            // 2. 强制关闭线程池
            if (mPlayExecutor != null) {
                // Interrupts the old worker. Nulling the field also ends waitAndStopPrevPlay's
                // interest in it and makes the old task skip its own release.
                mPlayExecutor.shutdownNow(); // 强制中断线程
                mPlayExecutor = null;
            }
            // An unheld lock object is left in the field; initWakeLock replaces it for the next
            // session.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
                mWakeLock = null;
            }
            // 3. 中断下载连接
            if (mOkHttpCall != null) {
                // The call is only cancelled here, not nulled; downloadToCache's finally or
                // releaseCurrentResources clears it.
                mOkHttpCall.cancel(); // 中止HTTP请求
            }
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("强制释放资源异常: "), TAG);
        }
    }
    /**
     * 获取本文件将使用的缓存文件
     * @param contentId 内容唯一标识（作为文件名）
     * @return 缓存文件
     */
    private File getCacheFile(String contentId) {
        // The directory comes from the path FeedManager returns for fixed arguments, with the app
        // cache directory as a fallback. The file is contentId plus ".pcm", checked to stay inside
        // that directory.
        Context context = StarBurstSdk.getInstance().getSdkContext();
        String feedPath;
        try {
            // 调用FeedManager的getFeedPathByType方法获取路径
            feedPath = FeedManager.getInstance().getFeedPathByType(
                    261,
                    true,
                    0
            );
            SobLog.d(TAG, "从FeedManager获取的完整路径: " + feedPath);

            // 提取目录路径（去掉文件名）
            int lastSlashIndex = feedPath.lastIndexOf("/");
            if (lastSlashIndex > 0) {
                feedPath = feedPath.substring(0, lastSlashIndex);
            } else {
                // 异常情况：FeedManager返回路径无目录，降级使用默认缓存目录
                feedPath = context.getCacheDir().getAbsolutePath();
                SobLog.d(TAG, "FeedManager返回路径无有效目录，降级使用默认缓存目录: " + feedPath);
            }
        } catch (Exception e) {
            // 异常处理：避免FeedManager调用失败导致程序崩溃，降级使用默认路径
            feedPath = context.getCacheDir().getAbsolutePath();
            ExceptionLogger.log(e, new StringBuilder("获取FeedManager路径异常，降级使用默认缓存目录: "), TAG);
        }
        // 构建缓存文件路径（在目录的基础上拼接文件名）
        String fileName = contentId  + CACHE_SUFFIX;
        File cacheDir = new File(feedPath );
        // 确保目录存在
        if (!cacheDir.exists()) {
            // The mkdirs result is only logged; a directory that could not be created shows up
            // later when the FileOutputStream is opened.
            boolean isMkdirSuccess = cacheDir.mkdirs();
            SobLog.d(TAG, "缓存目录创建结果: " + isMkdirSuccess + "，目录路径: " + feedPath);
        }
        // 创建最终缓存文件
        File cacheFile = new File(cacheDir, fileName);
        // 确保缓存文件位于缓存目录内
        try {
            String dirPath = cacheDir.getCanonicalPath();
            // The separator is appended so that a sibling such as "/cache2/x.pcm" does not pass as
            // inside "/cache". A contentId such as "../x" resolves to the parent directory and is
            // rejected.
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            if (!cacheFile.getCanonicalPath().startsWith(prefix)) {
                throw new IllegalArgumentException("contentId 无效: " + contentId);
            }
        } catch (IOException e) {
            // Propagates out of checkCacheAndPlay to the task's catch, which reports it as
            // onPlayFail.
            throw new IllegalArgumentException("缓存文件路径解析失败: " + contentId, e);
        }
        SobLog.d(TAG, "最终缓存文件路径: " + cacheFile.getAbsolutePath());
        return cacheFile;
    }


    /**
     * 初始化 AudioTrack（核心组件）
     * 关键配置：媒体用途、语音内容类型、音乐流、流模式
     */
    private boolean initAudioTrack() {
        // Runs on the worker. It creates a stream-mode track but does not start it;
        // readCacheAndPlay calls play().
        try {
            // 1. 计算最小缓冲区大小（根据采样率、声道、格式计算）
            int minBufferSize = AudioTrack.getMinBufferSize(
                    PCM_SAMPLE_RATE,
                    PCM_CHANNEL_CONFIG,
                    PCM_AUDIO_FORMAT
            );
            // getMinBufferSize returns a negative error code when the parameters are not
            // supported.
            if (minBufferSize <= 0) {
                SobLog.d(TAG, "计算最小缓冲区失败: " + minBufferSize);
                return false;
            }

            // If the minimum were 1280 bytes, the buffer would be 20480 bytes, which is 640 ms at
            // 32000 bytes per second.
            int bufferSize = minBufferSize * BUFFER_MULTIPLE;

            AudioAttributes audioAttrs;
            AudioFormat audioFormat;
            int streamType = AudioManager.STREAM_MUSIC; // 音乐流

            // 2. 构建 AudioTrack：使用 AudioAttributes + AudioFormat
            audioAttrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA) // 场景：媒体播放
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH) // 类型：语音
                    .setLegacyStreamType(streamType) // 流类型：音乐流
                    .build();
            audioFormat = new AudioFormat.Builder()
                    .setSampleRate(PCM_SAMPLE_RATE)
                    .setChannelMask(PCM_CHANNEL_CONFIG)
                    .setEncoding(PCM_AUDIO_FORMAT)
                    .build();
            // 由系统生成音频会话ID
            mAudioTrack = new AudioTrack(audioAttrs, audioFormat, bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);


            // 3. 验证初始化状态
            if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                // releaseAudioTrack nulls mAudioTrack, so the caller's failure check sees no
                // track.
                SobLog.d(TAG, "AudioTrack 初始化失败: 状态异常");
                releaseAudioTrack();
                return false;
            }
            SobLog.d(TAG, "AudioTrack 初始化完成（未启动）: 缓冲区大小=" + bufferSize);
            return true;
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("AudioTrack 初始化异常: "), TAG);
            // Covers constructor exceptions for rejected attributes or formats, leaving
            // mAudioTrack null or released.
            releaseAudioTrack(); // 异常时释放，避免资源泄漏
            return false;
        }
    }

    /**
     * 初始化系统唤醒锁（防止后台休眠）
     * 锁类型：PARTIAL_WAKE_LOCK（仅CPU运行，不唤醒屏幕）
     */
    private void initWakeLock() {
        // Called on the caller thread before the task is submitted. It creates a new lock object
        // each session, and the task fails the session if this leaves mWakeLock null.
        try {
            Context context = StarBurstSdk.getInstance().getSdkContext();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                mWakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        TAG + ":A2dpPlayWakeLock" // 自定义唤醒锁标签，便于调试
                );
                SobLog.d(TAG, "唤醒锁初始化成功");
            } else {
                SobLog.d(TAG, "PowerManager 获取失败，无法后台播放");
            }
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("唤醒锁初始化异常: "), TAG);
            // Nulled so that the task's check reports the failure instead of acquiring a half-made
            // lock.
            mWakeLock = null;
        }
    }

    /**
     * 校验缓存文件是否有效（存在+大小>0）
     */
    private boolean checkCacheValid(File cacheFile) {
        // Only existence and a non-zero length are checked. downloadToCache deletes partial files
        // on stop or IOException, so those do not pass here later.
        return cacheFile != null && cacheFile.exists() && cacheFile.length() > 0;
    }

    /**
     * Writes only while the track is playing, so it must follow play(). The write blocks in stream
     * mode until the buffer has room.
     */
    private void fillSilenceToAudioTrack(int padMs) {
        if (mAudioTrack == null || mIsStopped.get()) return;
        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            // 计算静音数据大小：采样率 * 2字节（16位单声道） * 时长（ms）/1000
            int silenceSize = (PCM_SAMPLE_RATE * 2 * padMs) / 1000;
            // 300 ms gives 16000 × 2 × 300 / 1000 = 9600 bytes, which is 4800 zero samples.
            byte[] silenceData = new byte[silenceSize]; // 数组默认值全为0（静音）
            // 写入静音到缓冲区
            mAudioTrack.write(silenceData, 0, silenceData.length);
            SobLog.d(TAG, "已填充 " + padMs + "ms 静音，覆盖启动噪声");
        }
    }

    /**
     * 去掉数据首尾的全零字节
     * @param data 原始数据
     * @param length 有效长度
     * @return 去除首尾零字节后的数据，全为零或无数据时返回 null
     */
    private byte[] filterZeroBytes(byte[] data, int length) {
        // Trims zero bytes from both ends of the first length bytes. For {0,0,5,0,7,0} with length
        // 6, start is 2 and end is 4, giving {5,0,7}.
        byte[] result = null;
        if (data != null && length > 0) {
            int start;
            for (start = 0; start < length && data[start] == 0; start++) {}
            int end;
            for (end = length - 1; end >= start && data[end] == 0; end--) {}
            // All zeros leaves start at length and end at start − 1, so null is returned; null
            // data or a non-positive length also yields null.
            if (start > end) {
                return null;
            }
            int validLength = end - start + 1;
            result = new byte[validLength];
            System.arraycopy(data, start, result, 0, validLength);
        }
        return result;
    }

    /**
     * 记录失败原因，并在未停止、未释放时回调 onPlayFail
     */
    private void notifyPlayFail(String reason) {
        // The reason is always logged, but the callback fires only outside a stop or release, so
        // stopping or restarting never produces onPlayFail.
        SobLog.d(TAG, reason);
        if (mCallback != null && !mIsStopped.get() && !mIsReleasing.get()) {
            mCallback.onPlayFail(mCurrentContentId, mCurrentUrl);
        }
    }

    /**
     * 从网络读取PCM数据并直接写入 AudioTrack
     * @param url PCM文件地址
     * @param preBufferMs 预缓存时长（ms）
     * @return 缓存的数据（长度不足目标大小时返回 null）
     */
    private byte[] preBufferValidPcmData(String url, int preBufferMs) throws IOException {
        // For example, 100 ms gives 16000 × 2 × 100 / 1000 = 3200 bytes; with PRE_BUFFER_MS of 0
        // the target is 0.
        int targetSize = (PCM_SAMPLE_RATE * 2 * preBufferMs) / 1000;
        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream(targetSize);
        // 安全取消之前的请求（OkHttp方式）
        if (mOkHttpCall != null) {
            // Any earlier call and response are cancelled and closed before the fields are
            // overwritten, so the release paths only ever track the newest request.
            mOkHttpCall.cancel();
        }
        if (mOkHttpResponse != null) {
            mOkHttpResponse.close(); // 关闭之前的响应资源
        }

        // 构建新请求（OkHttp方式）
        mOkHttpCall = OkHttpUtils.get().url(url).build();
        this.mOkHttpResponse = mOkHttpCall.execute();

        // 校验响应有效性
        if (mIsStopped.get() || !mOkHttpResponse.isSuccessful() || mOkHttpResponse.body() == null) {
            return null;
        }

        // 读取数据（使用OkHttp的InputStream）
        mPcmInputStream = mOkHttpResponse.body().byteStream();
        byte[] buffer = new byte[2048];
        int len;

        while (targetSize > 0) {
            len = mPcmInputStream.read(buffer);
            if (len == -1) break;
            if (mIsStopped.get()) return null;

            mAudioTrack.write(buffer, 0, len);
        }

        byte[] data = bufferStream.toByteArray();
        return (data.length >= targetSize) ? data : null;
    }

    /**
     * 播放缓存文件
     * @param cacheFile PCM缓存文件
     * @param callback 播放回调接口
     * @param contentId 内容唯一标识（用于回调定位）
     * @param url 播放文件url
     * @throws IOException 文件读取/音频播放异常时抛出
     */
    private void readCacheAndPlay(File cacheFile, final IA2dpCallback callback, String contentId,String url)
            throws IOException {
        // 定义文件输入流，用于读取PCM数据
        FileInputStream fis = null;
        try {
            // Also stored in mPcmInputStream, which continuePlayRemainingData reads; this finally
            // and releaseCurrentResources both close it, and closing a FileInputStream twice has
            // no effect.
            fis = new FileInputStream(cacheFile);
            this.mPcmInputStream = fis; // 保存输入流引用，供后续写入逻辑复用

            // Must come before play() and the silence write so nothing stale precedes the 300 ms
            // of zeros.
            mAudioTrack.flush(); //清空缓冲区，防止数据错乱
            mAudioTrack.play();
            fillSilenceToAudioTrack(START_SILENCE_MS); // 填充300ms静音
            // Must be true before continuePlayRemainingData, whose loop requires it; otherwise
            // onPlayEnd would fire without any data being written.
            mIsPlaying.set(true);
            SobLog.d(TAG, "AudioTrack 启动（播放缓存文件）");
            // 回调播放开始（关键状态同步，让上层知道播放启动）
            if (callback != null) {
                callback.onPlayStart(contentId, url);
            } else {
                SobLog.d(TAG, "onPlayStart callback 为空");
            }
            // Streams the rest of the file on this thread and returns after EOF or a stop.
            continuePlayRemainingData(callback, contentId, url);
        } finally {
            // 关闭文件输入流，释放文件句柄
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // 关闭异常仅记录日志，不覆盖核心异常
                    SobLog.d(TAG, "文件输入流关闭异常: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 继续读取剩余PCM数据并写入 AudioTrack，结束后回调 onPlayEnd
     * @param callback 播放回调接口
     * @param contentId 内容唯一标识（用于回调定位）
     * @param url 播放文件url
     * @throws IOException 文件读取/音频播放异常时抛出
     */
    private void continuePlayRemainingData(final IA2dpCallback callback, String contentId, String url)
            throws IOException {
        // Returns silently, without onPlayEnd, when either the stream or the track is missing.
        if (mPcmInputStream == null || mAudioTrack == null) { return; }

        // 分块读取PCM数据并写入AudioTrack
        int chunkSize = AudioTrack.getMinBufferSize(
                PCM_SAMPLE_RATE,
                PCM_CHANNEL_CONFIG,
                PCM_AUDIO_FORMAT
        ) * 16;
        // The chunk equals the track buffer size from initAudioTrack, so one blocking write can
        // take up to a full buffer of playback time.
        byte[] byteBuffer = new byte[chunkSize]; // 存储读取的PCM原始数据
        int bytesRead; // 存储单次读取的字节数

        // 核心循环条件：
        // 1. mIsPlaying：播放状态标志（停止时设为false，退出循环）
        // 2. !mIsStopped：停止标志（停止时设为true，退出循环）
        // 3. 读取到 -1（文件结束）时退出
        while (mIsPlaying.get() && !mIsStopped.get()
                && (bytesRead = mPcmInputStream.read(byteBuffer)) != -1 ) {
            // The flags are checked before each read, so a stop is noticed at most one chunk
            // later, once the blocking write returns.
            if( bytesRead > 0 && mAudioTrack != null ){
                // If the track is no longer playing, for example after forceReleaseResources
                // stopped it, each chunk is read and discarded until EOF or a flag change.
                if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
                    // 阻塞写入：若缓冲区无空间，线程会阻塞等待
                    mAudioTrack.write(byteBuffer, 0, bytesRead);
                    SobLog.d(TAG, "继续播放有效数据: " + bytesRead + " bytes");
                }
            }
        }
        // 播放完成回调
        TaggedLogger.log("播放完成，准备回调 onPlayEnd: ", contentId, TAG);
        // This uses the callback argument, not mCallback; after a2dpPlayStop, which has already
        // sent onPlayEnd, it is skipped.
        if (mIsStopped.get()) {
            // a2dpPlayStop has already reported onPlayEnd, so the worker stays silent to avoid a
            // duplicate.
            SobLog.d(TAG, "已停止，onPlayEnd 已由 stop 回调");
        } else if (callback != null) {
            callback.onPlayEnd(contentId, url);
        } else {
            SobLog.d(TAG, "callback 为空，无法回调 onPlayEnd");
        }


    }

    /**
     * 下载PCM文件到缓存
     * @return true=下载成功，false=下载失败
     */
    private boolean downloadToCache(String url, String contentId) {
        // Sets mIsDownloading first so that waitAndStopPrevPlay waits for it; the finally clears
        // it on every exit from the try.
        InputStream is = null;
        OutputStream fos = null;
        mIsDownloading.set(true);
        File cacheFile = getCacheFile(contentId);


        try {
            // 确保父目录存在
            if (cacheFile.getParentFile() != null && !cacheFile.getParentFile().exists()) {
                cacheFile.getParentFile().mkdirs();
            }

            // 安全取消之前的请求（OkHttp方式）
            if (mOkHttpCall != null) {
                mOkHttpCall.cancel();
            }
            if (mOkHttpResponse != null) {
                mOkHttpResponse.close();
            }

            // 构建新请求（OkHttp方式）
            mOkHttpCall = OkHttpUtils.get().url(url).build();
            // Blocks the worker until headers arrive or the call fails or is cancelled, which is
            // why a stop is checked right after.
            this.mOkHttpResponse = mOkHttpCall.execute();

            // 校验响应有效性
            if (mIsStopped.get() || !mOkHttpResponse.isSuccessful() || mOkHttpResponse.body() == null) {
                SobLog.d(TAG, "下载响应无效或已停止");
                return false;
            }

            // 读取数据（使用OkHttp的InputStream）
            is = mOkHttpResponse.body().byteStream();
            // Opening the file truncates any existing content.
            fos = new FileOutputStream(cacheFile);
            byte[] buffer = new byte[4096];
            int len;

            while (true) {
                // The stop flag is checked before each 4096-byte read, so a stop leaves a partial
                // file, which is handled just below.
                if (mIsStopped.get()) break;
                len = is.read(buffer);
                if (len == -1) break;
                fos.write(buffer, 0, len);
            }

            if (mIsStopped.get()) {
                SobLog.d(TAG, "下载被中断，删除不完整文件");
                // Deleted so that checkCacheValid does not accept a truncated file on a later
                // start.
                if (cacheFile.exists()) cacheFile.delete();
                return false;
            }
            SobLog.d(TAG, "下载完成，文件大小: " + cacheFile.length() + " bytes");
            return true;
        } catch (IOException e) {
            SobLog.d(TAG, "下载异常: " + e.getMessage());
            // Read or write failures delete the partial file for the same reason, and are reported
            // by the caller as a download failure.
            if (cacheFile.exists()) cacheFile.delete();
            return false;
        } finally {
            mIsDownloading.set(false);
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    SobLog.d(TAG, "输出流关闭异常: " + e.getMessage());
                }
            }
            // Closing the response also closes its body stream, so is needs no separate close.
            // Both fields are nulled so the release paths find nothing to cancel for this request.
            if (mOkHttpResponse != null) {
                mOkHttpResponse.close();
            }
            mOkHttpCall = null;
            mOkHttpResponse = null;
        }
    }


    // ======================= 资源释放 =======================
    /**
     * 释放AudioTrack资源（捕获异常并置空引用）
     */
    private void releaseAudioTrack() {
        // Lets written audio play out unless stopped, then stops, flushes and releases the track,
        // and always nulls the field.
        if (mAudioTrack != null) {
            try {
                // 1. 停止播放
                if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    // Unless playback was stopped, what was written plays out first: the head stops
                    // moving once the track has run out of data.
                    for (int head = -1; !mIsStopped.get() && head != mAudioTrack.getPlaybackHeadPosition(); SystemClock.sleep(150)) {
                        head = mAudioTrack.getPlaybackHeadPosition();
                    }
                    mAudioTrack.stop();
                    SobLog.d(TAG, "AudioTrack 已停止播放");
                }
                // 2. 清空缓冲区（避免残留数据影响下次播放）
                mAudioTrack.flush();
                SobLog.d(TAG, "AudioTrack 缓冲区已清空");
                // 3. 释放原生资源
                mAudioTrack.release();
                SobLog.d(TAG, "AudioTrack 已释放");
            } catch (IllegalStateException e) {
                SobLog.d(TAG, "AudioTrack 释放异常: " + e.getMessage());
            } finally {
                mAudioTrack = null; // 强制置空，防止后续残留引用
            }
        }
    }
    /**
     * 释放当前播放的全部资源（播放线程结束时调用），并防止重复释放
     */
    private void releaseCurrentResources() {
        // 防止重复释放（避免并发导致的资源释放异常）
        if (mIsReleasing.get()) { SobLog.d(TAG, "资源正在释放中，跳过重复调用"); return; }
        // Also makes notifyPlayFail silent and keeps waitAndStopPrevPlay waiting until the finally
        // clears it.
        mIsReleasing.set(true); // 标记开始释放，防止重复执行
        try {
            // 1. 中断OkHttp下载请求（核心：取消正在执行的网络请求）
            if (mOkHttpCall != null) {
                // Normally already null after downloadToCache, so this matters mainly when the
                // worker ends while a request is still stored.
                mOkHttpCall.cancel();
                SobLog.d(TAG, "下载请求已中断");
            }
            // 2. 关闭PCM输入流
            if (mPcmInputStream != null) {
                try {
                    mPcmInputStream.close();
                } catch (IOException e) {
                    SobLog.d(TAG, "输入流关闭异常: " + e.getMessage());
                }
            }
            // 3. 关闭OkHttp响应（释放连接资源）
            if (mOkHttpResponse != null) {
                mOkHttpResponse.close();
            }
            // 4. 释放 AudioTrack 资源
            releaseAudioTrack();
            // 5. 释放唤醒锁（仅在持有锁时释放）
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
                mWakeLock = null;
                SobLog.d(TAG, "唤醒锁已释放");
            }
            // 6. 关闭单线程池
            if (mPlayExecutor != null && !mPlayExecutor.isShutdown()) {
                // Waits up to 500 ms and then forces shutdown. Nulling the field lets
                // waitAndStopPrevPlay's loop condition clear.
                mPlayExecutor.shutdown();
                try {
                    // 最多等待500ms
                    if (!mPlayExecutor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                        mPlayExecutor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    mPlayExecutor.shutdownNow();
                }
                mPlayExecutor = null;
                SobLog.d(TAG, "线程池已关闭");
            }
            // 7. 清空引用（下一次start时重新赋值）
            mCurrentContentId = null;
            mCurrentUrl = null;
            mCallback = null;
            mOkHttpCall = null;
            mPcmInputStream = null;
            mOkHttpResponse = null;
        }  finally {
            // Cleared even if a step throws, or waitAndStopPrevPlay would keep waiting until its
            // timeout.
            mIsReleasing.set(false);
        }
    }

    /**
     * 停止播放：设置停止标志并回调 onPlayEnd，资源由播放线程结束时释放
     */
    @Override
    public void a2dpPlayStop() {
        // Does no releasing itself; the worker notices the flags in its loops and releases in its
        // finally.
        SobLog.d(TAG, "a2dpPlayStop");
        mIsStopped.set(true);
        mIsPlaying.set(false);
        if (mCallback != null) {
            // Sent on the caller thread before the worker has stopped. Clearing mCallback
            // afterward makes a second stop call, and the worker's later onPlayEnd check, silent.
            mCallback.onPlayEnd(mCurrentContentId, mCurrentUrl);
            mCallback = null; // 清空旧回调
        }
    }

}
