/*
 * Plays a 16 kHz mono 16-bit PCM clip for a content id. It reads the clip from a per-id cache
 * file, and downloads that file over HTTP first when no non-empty cache exists. a2dpPlayStart
 * stops any earlier playback and waits for its teardown. It then runs one task on a fresh
 * single-thread executor that builds the AudioTrack, takes a partial wake lock, fills the cache
 * and writes the file to the track with a volume boost. The atomic flags are shared across
 * threads: a2dpPlayStop sets mIsStopped, which the read, download and drain loops poll between
 * steps, while mIsReleasing and mIsDownloading let the next start wait until the old task has let
 * go.
 */
package com.pritezo.aikit.starburst.internal

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.PowerManager
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.common.okhttp.request.RequestCall
import com.pellanex.sdk.core.feed.FeedManager
import com.pellanex.sdk.core.feed.a2dp.BaseA2dpManager
import com.pellanex.sdk.core.feed.a2dp.IA2dpCallback
import com.pellanex.sdk.utils.SobLog
import okhttp3.Response
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Overrides only a2dpPlayStart and a2dpPlayStop; every other member is private support for those
 * two entry points.
 */
internal class MyA2dpManager : BaseA2dpManager() {

    companion object {
        private const val TAG = "MyA2dpManager"
        /**
         * The 32000 bytes per second used in the timing math below follows from this rate: 16000
         * samples × 1 channel × 2 bytes.
         */
        private const val PCM_SAMPLE_RATE = 16000
        private val PCM_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO
        private val PCM_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        /**
         * Scales the platform minimum both for the AudioTrack's own buffer and for each read chunk
         * in continuePlayRemainingData; a minimum of 1280 bytes, for example, would give
         * 20480-byte buffers, about 640 ms of audio.
         */
        private const val BUFFER_MULTIPLE = 16
        // 预缓冲时长
        private const val PRE_BUFFER_MS = 0
        // 启动静音时长（覆盖系统启动提示音）
        private const val START_SILENCE_MS = 300
        // 资源释放等待超时（2000ms）
        private const val RELEASE_WAIT_TIMEOUT = 2000L
        // 缓存文件前缀
        private const val CACHE_PREFIX = ""
        // 缓存文件后缀
        private const val CACHE_SUFFIX = ".pcm"
        // 语音播放音量提升倍数
        private const val VOLUME_BOOST = 2.0f
    }

    /**
     * Built per play task by initAudioTrack and nulled by releaseAudioTrack; waitAndStopPrevPlay
     * polls it for null to know the old track is gone.
     */
    private var mAudioTrack: AudioTrack? = null
    /**
     * Read by notifyPlayFail and the start and end notifications; when it is null those events are
     * simply dropped.
     */
    private var mCallback: IA2dpCallback? = null
    /**
     * Passed back in every callback together with mCurrentUrl; both are cleared by
     * releaseCurrentResources.
     */
    private var mCurrentContentId: String? = null
    private var mCurrentUrl: String? = null
    /**
     * Set only after readCacheAndPlay has started the track and written the lead-in silence;
     * continuePlayRemainingData keeps reading only while it holds.
     */
    private val mIsPlaying = AtomicBoolean(false)
    /**
     * Set by a2dpPlayStop from any thread and cleared at each start; it is the cancel signal
     * checked by the play task, the download loop and the drain wait.
     */
    private val mIsStopped = AtomicBoolean(false)
    /**
     * Kept in a field so a stop on another thread can cancel a request the play thread is blocked
     * on.
     */
    private var mOkHttpCall: RequestCall? = null
    /**
     * Holds the open cache stream so releaseCurrentResources can close it from the stopping
     * thread.
     */
    private var mPcmInputStream: InputStream? = null
    /**
     * A new executor is created for each start, so each play task runs on its own thread.
     */
    private var mPlayExecutor: ExecutorService? = null
    /**
     * Created unheld by initWakeLock on the caller's thread and acquired inside the play task.
     */
    private var mWakeLock: PowerManager.WakeLock? = null
    // 标记资源是否已释放（防重复释放）
    private val mIsReleasing = AtomicBoolean(false)
    // 标记是否正在下载
    private val mIsDownloading = AtomicBoolean(false)
    // 缓存OkHttp响应，方便取消时关闭
    private var mOkHttpResponse: Response? = null

    /**
     * 安全关闭Response，避免重复关闭导致的异常
     */
    private fun safeCloseResponse(response: Response?) {
        // Both the download path and releaseCurrentResources close the same response, possibly
        // from different threads, so a second close is logged rather than thrown.
        if (response == null) return
        try {
            response.close()
        } catch (e: Exception) {
            // 忽略重复关闭的异常
            SobLog.d(TAG, "Response 关闭异常(可能已由 cancel 关闭): ${e.message}")
        }
    }

    /**
     * The caller's thread does the blocking stop of the earlier play, up to the 2000 ms release
     * timeout, and returns once the new task is queued.
     */
    override fun a2dpPlayStart(contentId: String, url: String?, callback: IA2dpCallback?) {
        SobLog.d(TAG, "a2dpPlayStart: contentId=$contentId, url=$url")

        // Runs first so the new task starts with the shared fields cleared and the previous
        // AudioTrack released or force-released.
        waitAndStopPrevPlay()

        // 停止旧播放会清空回调和当前内容，因此在其之后再记录
        mCallback = callback
        mCurrentContentId = contentId
        mCurrentUrl = url

        // Reset only after the wait, since the previous task's loops exit on mIsStopped being
        // true.
        mIsPlaying.set(false)
        mIsStopped.set(false)
        mIsDownloading.set(false)
        
        // A failed build leaves mWakeLock null, which the task below turns into a play failure
        // rather than an exception.
        initWakeLock()
        mPlayExecutor = Executors.newSingleThreadExecutor()

        // Any exception on the play path, including IOException from reading the cache, reaches
        // onPlayFail unless a stop is under way; the finally tears down whatever the task set up,
        // however it ended.
        mPlayExecutor?.execute {
            try {
                // Covers a stop that lands between queuing the task and running it.
                if (mIsStopped.get()) {
                    SobLog.d(TAG, "播放任务已停止，跳过初始化")
                    return@execute
                }

                if (!initAudioTrack() || mWakeLock == null) {
                    notifyPlayFail("AudioTrack 或唤醒锁初始化失败")
                    return@execute
                }

                // 10 × 60 × 1000 = 600000 ms; the timed acquire lets the lock lapse by itself
                // after ten minutes.
                mWakeLock?.acquire(10 * 60 * 1000L)
                // 检查缓存
                checkCacheAndPlay(contentId, url)
            } catch (e: InterruptedException) {
                SobLog.d(TAG, "播放任务被中断: ${e.message}")
                // Restores the interrupt flag for the executor.
                Thread.currentThread().interrupt()
            } catch (e: Exception) {
                SobLog.d(TAG, "播放异常: ${e.message}")
                notifyPlayFail("播放异常: ${e.message}")
            } finally {
                // Guarded by mIsReleasing, so if a2dpPlayStop is releasing at the same moment,
                // this call returns at once.
                releaseCurrentResources()
            }
        }
    }

    /**
     * 检查缓存并播放
     * @param contentId 音频ID
     * @param url 音频URL
     */
    private fun checkCacheAndPlay(contentId: String, url: String?) {
        // Three outcomes: a cache hit, a download followed by play, or a failure. After a download
        // the file is checked again, because only a non-empty file counts.
        val cacheFile = getCacheFile(contentId)
        if (checkCacheValid(cacheFile)) {
            SobLog.d(TAG, "缓存存在且有效，直接播放: ${cacheFile.absolutePath}")
            readCacheAndPlay(cacheFile)
            return
        }

        SobLog.d(TAG, "缓存不存在，开始下载: $url")
        val downloadSuccess = downloadToCache(url, contentId)
        // A stop during the download also makes downloadToCache return false; checking the flag
        // first keeps that case from being reported as a download failure.
        if (mIsStopped.get()) {
            SobLog.d(TAG, "下载过程中收到停止指令，放弃播放")
            return
        }

        if (!downloadSuccess) {
            notifyPlayFail("PCM文件下载失败")
            return
        }

        if (checkCacheValid(cacheFile)) {
            SobLog.d(TAG, "下载成功，开始播放: ${cacheFile.absolutePath}")
            readCacheAndPlay(cacheFile)
        } else {
            notifyPlayFail("下载文件无效")
        }
    }

    /**
     * 获取缓存文件
     * @param contentId 音频ID
     * @return 缓存文件
     */
    private fun getCacheFile(contentId: String): File {
        // 使用 SDK 上下文获取缓存目录
        val context = StarBurstSdk.getInstance().sdkContext

        // Takes the parent of the FeedManager path, e.g. /data/x/feed.bin gives /data/x. It falls
        // back to the SDK context cache directory when no separator lies past index 0 or the
        // lookup throws.
        var cacheDirPath: String

        try {
            // 从 FeedManager 获取路径
            val fileStorePath = FeedManager.getFeedPathByType(260, true, 0)
            SobLog.d(TAG, "从FeedManager获取的完整路径: $fileStorePath")

            // 提取目录部分：找到最后一个"/"的位置，截取到该位置
            val endPos = fileStorePath.lastIndexOf("/")

            if (endPos > 0) {
                // 截取从0到最后一个"/"的部分作为最终目录
                cacheDirPath = fileStorePath.substring(0, endPos)
            } else {
                // 如果没有找到"/"，降级到默认目录，避免异常
                cacheDirPath = context.cacheDir.absolutePath
                SobLog.d(TAG, "FeedManager返回路径无有效目录，降级使用默认缓存目录: $cacheDirPath")
            }
        } catch (e: Exception) {
            cacheDirPath = context.cacheDir.absolutePath
            SobLog.d(TAG, "获取FeedManager路径异常，降级使用默认缓存目录: ${e.message}")
        }

        // 生成缓存文件名：{contentId}.pcm
        val cacheFileName = CACHE_PREFIX + contentId + CACHE_SUFFIX
        // 缓存目录
        val cacheDir = File(cacheDirPath)
        // A failed mkdirs is only logged; the later FileOutputStream then throws IOException,
        // which downloadToCache turns into false.
        if (!cacheDir.exists()) {
            val mkdirResult = cacheDir.mkdirs()
            SobLog.d(TAG, "缓存目录创建结果: $mkdirResult，目录路径: $cacheDirPath")
        }
        val cacheFile = File(cacheDir, cacheFileName)
        SobLog.d(TAG, "最终缓存文件路径: ${cacheFile.absolutePath}")
        return cacheFile
    }

    /**
     * 检查缓存是否有效
     * @param cacheFile 缓存文件
     * @return true 有效，false 无效
     */
    private fun checkCacheValid(cacheFile: File?): Boolean {
        // Any existing non-empty file counts as playable; the bytes themselves are not inspected.
        return cacheFile != null && cacheFile.exists() && cacheFile.length() > 0
    }

    /**
     * 下载PCM文件到缓存目录
     * @param url 音频URL
     * @param contentId 音频ID
     * @return true 下载成功，false 下载失败
     */
    private fun downloadToCache(url: String?, contentId: String): Boolean {
        // 标记开始下载
        mIsDownloading.set(true)
        // 获取缓存文件
        val cacheFile = getCacheFile(contentId)
        // Opened only after a successful response, so the early return on a bad response leaves no
        // empty file behind.
        var fos: OutputStream? = null

        try {
            // 创建缓存文件父目录（双重保险）
            if (cacheFile.parentFile != null && !cacheFile.parentFile.exists()) {
                cacheFile.parentFile.mkdirs()
            }

            // 取消之前的请求
            mOkHttpCall?.cancel()
            safeCloseResponse(mOkHttpResponse)
            mOkHttpResponse = null
            
            // 构建请求
            mOkHttpCall = OkHttpUtils.get().url(url).build()
            // 同步请求（阻塞当前线程，在子线程中执行）
            mOkHttpResponse = mOkHttpCall!!.execute()
            // The stop flag is checked here because a2dpPlayStop may have been called while
            // execute was blocking.
            if (mIsStopped.get() || !mOkHttpResponse!!.isSuccessful || mOkHttpResponse!!.body == null) {
                SobLog.d(TAG, "下载响应无效或已停止")
                return false
            }

            val inputStream = mOkHttpResponse!!.body!!.byteStream()

            // 写入缓存文件
            fos = FileOutputStream(cacheFile)
            val buffer = ByteArray(4096)
            var len = 0
            // The stop flag is checked only between 4096-byte chunks, so a stop takes effect once
            // the current read returns.
            while (!mIsStopped.get() && (inputStream.read(buffer).also { len = it }) != -1) {
                fos.write(buffer, 0, len)
            }

            // A partial file must not survive, because checkCacheValid would later accept any
            // non-empty file as a complete clip.
            if (mIsStopped.get()) {
                SobLog.d(TAG, "下载被中断，删除不完整文件")
                if (cacheFile.exists()) cacheFile.delete()
                return false
            }

            SobLog.d(TAG, "下载完成，文件大小: ${cacheFile.length()} bytes")
            return true
        } catch (e: IOException) {
            SobLog.d(TAG, "下载异常: ${e.message}")
            // For the same reason the partial file is removed, so a later start downloads it
            // again.
            if (cacheFile.exists()) cacheFile.delete()
            return false
        } finally {
            // Cleared on every exit, since waitAndStopPrevPlay keeps polling while it is set.
            mIsDownloading.set(false)
            try {
                fos?.close()
            } catch (e: IOException) {
                SobLog.d(TAG, "输出流关闭异常: ${e.message}")
            }

            // 关闭 Response（仅释放网络资源，不删除缓存）
            safeCloseResponse(mOkHttpResponse)
            // 清空引用，让GC回收资源
            mOkHttpCall = null
            mOkHttpResponse = null
        }
    }

    /**
     * 从缓存文件读取PCM并播放
     * @param cacheFile 缓存文件
     */
    private fun readCacheAndPlay(cacheFile: File) {
        var fis: FileInputStream? = null

        try {
            fis = FileInputStream(cacheFile)
            // Published before playback so a concurrent stop can close the stream and make the
            // play loop's next read fail.
            this.mPcmInputStream = fis

            // Flush and play come before the silence, because fillSilenceToAudioTrack writes only
            // to a track in PLAYSTATE_PLAYING; the zeros then lead the clip.
            mAudioTrack!!.flush()
            mAudioTrack!!.play()
            fillSilenceToAudioTrack(START_SILENCE_MS)

            // Set only after the silence, since the read loop in continuePlayRemainingData
            // requires it.
            mIsPlaying.set(true)
            SobLog.d(TAG, "AudioTrack 启动（播放缓存文件）")
            mCallback?.onPlayStart(mCurrentContentId, mCurrentUrl)

            continuePlayRemainingData()
        } finally {
            try {
                fis?.close()
            } catch (e: IOException) {
                SobLog.d(TAG, "文件输入流关闭异常: ${e.message}")
            }
        }
    }

    private fun fillSilenceToAudioTrack(silenceMs: Int) {
        if (mAudioTrack == null || mIsStopped.get()) return
        // 仅在 AudioTrack 已启动（PLAYSTATE_PLAYING）时填充静音
        if (mAudioTrack!!.playState != AudioTrack.PLAYSTATE_PLAYING) return

        // 计算静音数据大小（单声道 16位、16kHz → 1ms = 32字节）
        val silenceBytes = (silenceMs * 32000 / 1000)
        // At 32000 bytes per second, START_SILENCE_MS of 300 gives 300 × 32000 / 1000 = 9600 zero
        // bytes, which play as digital silence.
        val silenceData = ByteArray(silenceBytes)  // 静音数据（全0）

        // 直接写入静音数据（覆盖缓冲区初始的启动提示音）
        mAudioTrack!!.write(silenceData, 0, silenceBytes)
        SobLog.d(TAG, "已填充 ${silenceMs}ms 静音，覆盖启动噪声")
    }

    private fun waitAndStopPrevPlay() {
        // Performs the full stop on the caller's thread, releasing the track itself unless the old
        // task is already in its own release.
        a2dpPlayStop()

        val startTime = System.currentTimeMillis()
        // Polls every 50 ms while a release is still running, a track is not yet freed, or a
        // download has not yet unwound.
        while ((mIsReleasing.get() || mAudioTrack != null) || mIsDownloading.get()) {
            // After 2000 ms the track, executor and call are torn down without the release guard,
            // and the track field is nulled even if that teardown threw.
            if (System.currentTimeMillis() - startTime > RELEASE_WAIT_TIMEOUT) {
                SobLog.d(TAG, "资源释放超时，强制终止旧资源")
                forceReleaseResources()
                mAudioTrack = null
                break
            }

            try {
                Thread.sleep(50)
            } catch (e: InterruptedException) {
                // An interrupt ends the wait early and is kept set for the caller.
                Thread.currentThread().interrupt()
                break
            }
        }

        SobLog.d(TAG, "旧资源已彻底释放（等待时长：${System.currentTimeMillis() - startTime}ms）")
    }

    /**
     * 预缓冲PCM数据
     */
    @Throws(IOException::class)
    private fun preBufferValidPcmData(url: String, preBufferMs: Int): ByteArray? {
        // 计算最小预缓冲字节数（16kHz 单声道 16位 → 1ms = 32字节）
        val preBufferBytes = preBufferMs * 32000 / 1000
        // The target size is preBufferMs × 32 bytes, so 100 ms would be 3200 bytes; a stop, a
        // failed response or a missing body returns null.
        val tempBuffer = ByteArrayOutputStream(preBufferBytes)

        // Like downloadToCache, it drops any earlier call and response first. The body stream is
        // kept in mPcmInputStream so releaseCurrentResources can close it.
        mOkHttpCall?.cancel()
        safeCloseResponse(mOkHttpResponse)
        mOkHttpResponse = null
        
        mOkHttpCall = OkHttpUtils.get().url(url).build()
        mOkHttpResponse = mOkHttpCall!!.execute()
        if (mIsStopped.get() || !mOkHttpResponse!!.isSuccessful || mOkHttpResponse!!.body == null) return null

        mPcmInputStream = mOkHttpResponse!!.body!!.byteStream()
        val chunkBuffer = ByteArray(2048) // 2KB分片，减少IO次数
        var tempBytes = preBufferBytes
        var len = 0

        // 循环读取分片并直接写入 AudioTrack
        while (tempBytes > 0 && (mPcmInputStream!!.read(chunkBuffer).also { len = it }) != -1) {
            if (mIsStopped.get()) return null

            // Chunks are written to the track as received, without the volume boost applied in
            // continuePlayRemainingData.
            mAudioTrack!!.write(chunkBuffer, 0, len)
        }

        val validData = tempBuffer.toByteArray()
        return if (validData.size >= preBufferBytes) validData else null
    }

    /**
     * 过滤首尾连续的0字节（静音数据）
     */
    private fun filterZeroBytes(data: ByteArray?, dataLen: Int): ByteArray? {
        // Returns null for a null array, a non-positive length, or data that is all zero; only the
        // first dataLen bytes are scanned.
        if (data == null || dataLen <= 0) return null

        // 找到首个非0字节的位置
        var start = 0
        // Example: [0, 0, 5, 0, 7, 0] with dataLen 6 gives start 2 and end 4, returning [5, 0, 7];
        // zeros inside the range are kept.
        while (start < dataLen && data[start].toInt() == 0) {
            start++
        }

        // 找到末尾非0字节的位置
        var end = dataLen - 1
        // The end >= start bound keeps the backward scan inside the range already known to hold a
        // non-zero byte.
        while (end >= start && data[end].toInt() == 0) {
            end--
        }

        // 检查是否有有效数据
        if (start > end) {
            return null
        }

        // 截取有效数据
        val validLen = end - start + 1
        val validData = ByteArray(validLen)
        System.arraycopy(data, start, validData, 0, validLen)
        return validData
    }

    /**
     * 继续播放缓存文件中剩余的数据
     */
    @Throws(IOException::class)
    private fun continuePlayRemainingData() {
        // Relies on readCacheAndPlay having set the stream and started the track.
        if (mPcmInputStream == null || mAudioTrack == null) return

        // Chunks match the track's own buffer size; a MODE_STREAM write blocks until all bytes are
        // queued, which paces this loop to playback speed.
        val bufferSize =
            AudioTrack.getMinBufferSize(
                PCM_SAMPLE_RATE,
                PCM_CHANNEL_CONFIG,
                PCM_AUDIO_FORMAT
            ) * BUFFER_MULTIPLE
        val pcmBuffer = ByteArray(bufferSize)
        var len = 0
        // Ends on end of file, a stop, or mIsPlaying being cleared. A stream closed by
        // releaseCurrentResources makes read throw IOException, which the play task catches.
        while (mIsPlaying.get() && !mIsStopped.get() && (mPcmInputStream!!.read(pcmBuffer)
                .also { len = it }) != -1
        ) {
            if (len > 0) {
                // Shares the object monitor with releaseAudioTrack, so a release cannot run
                // mid-write. The field is read again inside the block because a stop may have
                // nulled it.
                synchronized(this) {
                    val track = mAudioTrack
                    if (track != null && !mIsStopped.get() && track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                        // The boosted data is a new array, so the reused read buffer is never
                        // altered.
                        val processedData = applyVolumeBoost(pcmBuffer, len)
                        track.write(processedData, 0, processedData.size)
                        SobLog.d(TAG, "继续播放有效数据: $len bytes ")
                    }
                }
            }
        }

        // Written data may still be queued in the track when the loop ends, so the wait lets it
        // play out before onPlayEnd; after a stop it is skipped to avoid delaying teardown.
        if (mIsPlaying.get() && !mIsStopped.get() && mAudioTrack != null) {
            waitForPlaybackCompletion()
        }
        // Skipped after a stop, so a stopped clip is not reported as finished from here.
        if (mIsPlaying.get() && !mIsStopped.get()) {
            mCallback?.onPlayEnd(mCurrentContentId, mCurrentUrl)
        }
    }
    
    private fun waitForPlaybackCompletion() {
        // Exceptions, including an interrupted sleep, are logged and end the wait, so the caller
        // still goes on to onPlayEnd.
        if (mAudioTrack == null || mIsStopped.get()) return
        
        try {
            // 计算缓冲区播放完成所需的时间
            val bufferSize =
                AudioTrack.getMinBufferSize(
                    PCM_SAMPLE_RATE,
                    PCM_CHANNEL_CONFIG,
                    PCM_AUDIO_FORMAT
                ) * BUFFER_MULTIPLE
            // 16kHz 单声道 16位 → 每秒 32000 字节
            val bufferDurationMs = bufferSize.toLong() * 1000 / 32000
            
            // 等待缓冲区数据播放完成
            // 我们等待缓冲区时长+一些缓冲时间
            val waitTimeMs = bufferDurationMs + 300
            // Bounded by the buffer's play time plus 300 ms, e.g. 20480 bytes × 1000 / 32000 = 640
            // ms, so the wait is at most 940 ms.
            SobLog.d(TAG, "等待缓冲区播放完成，预计等待时间: ${waitTimeMs}ms")
            
            val startTime = System.currentTimeMillis()
            var lastPlaybackHeadPosition = mAudioTrack!!.playbackHeadPosition
            var stableCount = 0
            
            // 不断检查播放位置，直到稳定或超时
            while (System.currentTimeMillis() - startTime < waitTimeMs && !mIsStopped.get()) {
                if (mAudioTrack == null) break
                
                val currentPosition = mAudioTrack!!.playbackHeadPosition
                if (mAudioTrack!!.playState != AudioTrack.PLAYSTATE_PLAYING) {
                    SobLog.d(TAG, "AudioTrack 已停止播放")
                    break
                }
                
                // 检查播放位置是否稳定
                if (currentPosition == lastPlaybackHeadPosition) {
                    // Three polls in a row 50 ms apart, about 150 ms without the head moving, are
                    // taken as the buffer having drained; any movement resets the count.
                    stableCount++
                    if (stableCount >= 3) {  // 连续3次检查位置不变，认为播放完成
                        SobLog.d(TAG, "播放位置稳定，缓冲区已播放完成")
                        break
                    }
                } else {
                    stableCount = 0
                    lastPlaybackHeadPosition = currentPosition
                }
                
                // 短暂休眠，避免过度消耗CPU
                Thread.sleep(50)
            }
            
            SobLog.d(TAG, "缓冲区播放等待完成，实际等待时间: ${System.currentTimeMillis() - startTime}ms")
        } catch (e: Exception) {
            SobLog.d(TAG, "等待播放完成时发生异常: ${e.message}")
        }
    }

    private fun initAudioTrack(): Boolean {
        try {
            // getMinBufferSize returns a negative error code for an unsupported configuration,
            // which the check below rejects.
            val bufferSize = AudioTrack.getMinBufferSize(
                PCM_SAMPLE_RATE, PCM_CHANNEL_CONFIG, PCM_AUDIO_FORMAT
            )
            if (bufferSize <= 0) {
                SobLog.d(TAG, "计算最小缓冲区失败: $bufferSize")
                return false
            }
            // Sixteen times the minimum, matching the read chunk size in
            // continuePlayRemainingData.
            val fixedBufferSize = bufferSize * BUFFER_MULTIPLE

            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build()

            val audioFormat = AudioFormat.Builder()
                .setSampleRate(PCM_SAMPLE_RATE)
                .setChannelMask(PCM_CHANNEL_CONFIG)
                .setEncoding(PCM_AUDIO_FORMAT)
                .build()

            // Created in MODE_STREAM with a generated session id and left stopped;
            // readCacheAndPlay starts it later.
            mAudioTrack = AudioTrack(
                audioAttributes,
                audioFormat,
                fixedBufferSize,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE
            )

            // A constructor that does not throw can still leave the track uninitialized, so the
            // state is checked and the native object released.
            if (mAudioTrack!!.state != AudioTrack.STATE_INITIALIZED) {
                SobLog.d(TAG, "AudioTrack 初始化失败: 状态异常")
                releaseAudioTrack()
                return false
            }

            SobLog.d(TAG, "AudioTrack 初始化完成（未启动）: 缓冲区大小=$fixedBufferSize")
            return true
        } catch (e: Exception) {
            SobLog.d(TAG, "AudioTrack 初始化异常: ${e.message}")
            releaseAudioTrack()
            return false
        }
    }

    /**
     * 释放 AudioTrack（同步+清理缓冲区，确保彻底释放）
     */
    @Synchronized
    private fun releaseAudioTrack() {
        if (mAudioTrack != null) {
            try {
                // Holds the same monitor as the write block in continuePlayRemainingData. Stop
                // runs only from the playing state, and the flush discards queued PCM.
                if (mAudioTrack!!.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    mAudioTrack!!.stop()
                    SobLog.d(TAG, "AudioTrack 已停止播放")
                }
                // 清空缓冲区中未播放的 PCM 数据
                mAudioTrack!!.flush()
                SobLog.d(TAG, "AudioTrack 缓冲区已清空")
                // 释放原生资源
                mAudioTrack!!.release()
                SobLog.d(TAG, "AudioTrack 已释放")
            } catch (e: IllegalStateException) {
                SobLog.d(TAG, "AudioTrack 释放异常: ${e.message}")
            } finally {
                // Nulled even when stop or release throws, which lets the poll in
                // waitAndStopPrevPlay finish.
                mAudioTrack = null
            }
        }
    }

    override fun a2dpPlayStop() {
        SobLog.d(TAG, "a2dpPlayStop")
        // Set before the release so the play task's loops exit, and so notifyPlayFail stays silent
        // for errors caused by the teardown.
        mIsStopped.set(true)
        mIsPlaying.set(false)
        // 调用资源释放（内部已添加防重复逻辑）
        releaseCurrentResources()
        // 通知停止回调
        if (mCallback != null) {
            mCallback!!.onPlayEnd(mCurrentContentId, mCurrentUrl)
            mCallback = null
        }
    }

    /**
     * 释放当前所有资源（防重复释放+异常兜底）
     */
    private fun releaseCurrentResources() {
        // 防重复释放：正在释放则直接返回
        if (!mIsReleasing.compareAndSet(false, true)) {
            SobLog.d(TAG, "资源正在释放中，跳过重复调用")
            return
        }

        try {
            // 取消下载请求
            if (mOkHttpCall != null) {
                // Cancelled first so the play thread's request or body read can end before the
                // stream and track are torn down.
                mOkHttpCall!!.cancel()
                SobLog.d(TAG, "下载请求已中断")
            }

            // 关闭PCM流
            if (mPcmInputStream != null) {
                try {
                    // Closing the stream from this thread makes the play loop's next read throw,
                    // ending the loop.
                    mPcmInputStream!!.close()
                } catch (e: IOException) {
                    SobLog.d(TAG, "输入流关闭异常: ${e.message}")
                }
            }

            safeCloseResponse(mOkHttpResponse)
            mOkHttpResponse = null

            // 释放AudioTrack
            releaseAudioTrack()

            // 释放唤醒锁
            if (mWakeLock != null) {
                if (mWakeLock!!.isHeld) {
                    mWakeLock!!.release()
                    mWakeLock = null
                    SobLog.d(TAG, "唤醒锁已释放")
                }
            }

            // 关闭线程池
            if (mPlayExecutor != null) {
                // shutdown is followed by a wait of up to 500 ms for the play task, then
                // shutdownNow, which interrupts it.
                if (!mPlayExecutor!!.isShutdown) {
                    mPlayExecutor!!.shutdown()
                    try {
                        if (!mPlayExecutor!!.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                            mPlayExecutor!!.shutdownNow()
                        }
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        mPlayExecutor!!.shutdownNow()
                    }
                    mPlayExecutor = null
                    SobLog.d(TAG, "线程池已关闭")
                }
            }

            // Clears the ids and handles so the next start begins empty; with the callback
            // cleared, no later event reaches the old listener.
            mCurrentContentId = null
            mCurrentUrl = null
            mCallback = null
            mOkHttpCall = null
            mPcmInputStream = null
            mOkHttpResponse = null
        } finally {
            // 标记释放完成
            mIsReleasing.set(false)
        }
    }


    private fun forceReleaseResources() {
        try {
            // Reached only from the timeout in waitAndStopPrevPlay. It bypasses the mIsReleasing
            // guard and the monitor, and any exception, such as stop on an uninitialized track, is
            // only logged.
            if (mAudioTrack != null) {
                mAudioTrack!!.stop()
                mAudioTrack!!.flush()
                mAudioTrack!!.release()
                mAudioTrack = null
            }
            mPlayExecutor?.shutdownNow()
            mOkHttpCall?.cancel()
        } catch (e: Exception) {
            SobLog.d(TAG, "强制释放资源异常: ${e.message}")
        }
    }

    private fun initWakeLock() {
        try {
            // Uses the SDK context from StarBurstSdk; an exception leaves mWakeLock null, which
            // the play task reports as a failure.
            val pm = StarBurstSdk.getInstance().sdkContext.getSystemService(Context.POWER_SERVICE) as PowerManager?
            if (pm != null) {
                mWakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "MyA2dpManager:A2dpPlayWakeLock"
                )
                SobLog.d(TAG, "唤醒锁初始化成功")
            } else {
                SobLog.d(TAG, "PowerManager 获取失败，无法后台播放")
            }
        } catch (e: Exception) {
            SobLog.d(TAG, "唤醒锁初始化异常: ${e.message}")
            mWakeLock = null
        }
    }

    private fun notifyPlayFail(errorMsg: String) {
        SobLog.d(TAG, errorMsg)
        mCallback?.let { callback ->
            // 仅在非手动停止、非释放时回调（避免冗余错误）
            if (!mIsStopped.get() && !mIsReleasing.get()) {
                callback.onPlayFail(mCurrentContentId, mCurrentUrl)
            }
        }
    }

    private fun applyVolumeBoost(pcmData: ByteArray, length: Int): ByteArray {
        // A zero length yields an empty array, or the input itself when it is already empty.
        if (length <= 0) return if (length == pcmData.size) pcmData else pcmData.copyOf(length)

        val processedData = ByteArray(length)
        // Each little-endian pair is read as a signed sample, with toInt carrying the high byte's
        // sign. Bytes 0x00, 0x40 give 16384, doubled to 32768 and clamped to 32767, written back
        // as 0xFF, 0x7F. Bytes 0x9C, 0xFF give -100, doubled to -200, written back as 0x38, 0xFF.
        for (i in 0 until length - 1 step 2) {
            // 拼接 16 位 PCM 采样值（小端序）
            val sample = ((pcmData[i].toInt() and 0xFF) or (pcmData[i + 1].toInt() shl 8)).toShort()
            // 提升音量
            var boostedSample = (sample * VOLUME_BOOST).toInt()
            // 限制采样值范围（16 位 PCM：-32768 ~ 32767，防止爆音）
            if (boostedSample > Short.MAX_VALUE) boostedSample = Short.MAX_VALUE.toInt()
            else if (boostedSample < Short.MIN_VALUE) boostedSample = Short.MIN_VALUE.toInt()
            // 拆分回 2 字节（返回小端序）
            processedData[i] = (boostedSample and 0xFF).toByte()
            // Infix calls group left to right, so this is (boostedSample shr 8) and 0xFF, the high
            // byte.
            processedData[i + 1] = (boostedSample shr 8 and 0xFF).toByte()
        }
        return processedData
    }
}
