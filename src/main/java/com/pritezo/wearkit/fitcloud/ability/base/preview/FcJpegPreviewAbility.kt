/*
 * Streams camera frames as a throttled JPEG preview. showImage drops frames that arrive within
 * 1000/fps ms of the last accepted one, converts the rest to a Bitmap and keeps only the newest
 * under a lock. The preview feature pulls frames through a provider that returns a copy of that
 * bitmap, so showImage and stop can recycle the stored one without touching a copy in use.
 * startPreview must run before showImage stores anything; stop disconnects the feature and frees
 * the bitmap.
 */
package com.pritezo.wearkit.fitcloud.ability.base.preview

import android.graphics.Bitmap

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.features.FcPreviewFeature
import com.pritezo.wearkit.apis.ability.base.WKCameraAbility
import com.pritezo.wearkit.apis.model.camera.WKImageProxy
import com.pritezo.wearkit.apis.util.camera.PreviewImageEncoder

import io.reactivex.rxjava3.core.Completable

import timber.log.Timber

/**
 * JPEG 预览策略：
 * 按帧率间隔把图像编码成 bitmap，帧提供者只返回最新 bitmap 的副本。
 */
class FcJpegPreviewAbility(
    private val connector: FcConnector,
) : PreviewSession {

    companion object {
        private const val TAG = "FcJpegPreview"

        /** 最大 30 帧支持 */
        private const val MAX_FPS = 30


        private val PREVIEW_PARAMS = PreviewParams()
    }

    /**
     * fps is written by startPreview and read by showImage, so it is volatile.
     */
    @Volatile
    private var fps = MAX_FPS
    /**
     * lock guards latestBitmap between showImage, stop and the frame provider callback.
     */
    private val lock = Any()
    @Volatile
    private var running = false
    private var latestBitmap: Bitmap? = null
    /**
     * lastFrameTimeMillis is reset to 0 in stop, so the first frame after a restart is always
     * accepted.
     */
    private var lastFrameTimeMillis: Long = 0

    private var previewFeature: FcPreviewFeature? = null

    override fun startPreview(quality: Int): Completable {
        // Stopping first releases any earlier feature and bitmap, so a restart never leaves two
        // providers registered.
        stop()

        // For example, quality 2 gives 12 fps and JPEG quality 50, so showImage accepts at most
        // one frame every 83 ms.
        val previewFps = PREVIEW_PARAMS.fpsForQuality(quality)
        val jpegQuality = PREVIEW_PARAMS.jpegQualityForLevel(quality)
        Timber.tag(TAG).i(
            "start jpeg preview, quality=%d, fps=%d, jpegQuality=%d",
            quality,
            previewFps,
            jpegQuality
        )

        fps = previewFps

        return connector.newPreviewFeature().also { feature ->
            feature.setJpegQuality(jpegQuality)
            feature.setFrameProvider {
                synchronized(lock) {
                    val bitmap = latestBitmap ?: return@setFrameProvider null
                     if (bitmap.isRecycled) return@setFrameProvider null
                    // The copy keeps the source config and falls back to ARGB_8888 when the config
                    // is null.
                    bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
                }
            }
            // The init callback is empty and the returned Completable completes at once, whatever
            // init later reports.
            feature.init { }
        }.also {
            previewFeature = it
            // running is set only after the feature is stored, so frames passed to showImage
            // before this point are ignored.
            running = true
        }.let { _ ->
            Completable.complete()
        }
    }

    override fun showImage(image: WKImageProxy) {
        if (!running) {
            return
        }
        val currentTime = System.currentTimeMillis()
        // Integer division gives the interval: 15 fps gives 66 ms.
        val fpsInterval = 1000L / fps
        if (currentTime - lastFrameTimeMillis < fpsInterval) {
            return
        }
        lastFrameTimeMillis = currentTime
        val bitmap = PreviewImageEncoder.toBitmap(image) ?: return
        synchronized(lock) {
            // running is checked again under the lock because stop may have run while the frame
            // was being encoded. Without this check, a bitmap could be stored after stop had
            // cleared it.
            if (!running) {
                bitmap.recycle()
                return
            }
            // The provider only hands out copies, so the replaced bitmap can be recycled right
            // away.
            latestBitmap?.recycle()
            latestBitmap = bitmap
        }
    }

    override fun stop() {
        running = false
        lastFrameTimeMillis = 0

        // A failure here is only logged, so the bitmap below is still released.
        try {
            previewFeature?.setFrameProvider(null)
            previewFeature?.clear()
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "clear preview feature failed")
        }
        previewFeature = null

        synchronized(lock) {
            latestBitmap?.recycle()
            latestBitmap = null
        }
    }

    class PreviewParams {


        /**
         * A positive TEST_FPS overrides the level and is clamped to 1..MAX_FPS, so 60 becomes 30.
         * Otherwise unlisted levels fall back to 10.
         */
        fun fpsForQuality(quality: Int): Int {
            // 获取测试参数
            val testFps = WKCameraAbility.TEST_FPS
            if (testFps > 0) return testFps.coerceIn(1, MAX_FPS)

            // 按质量等级选择 FPS

                 return when (quality) {
                    1 -> 8
                    2 -> 12
                    3 -> 15
                    else -> 10
                }


        }

        /**
         * A positive TEST_JPEG_QUALITY is clamped to 1..100; zero or negative values fall through
         * to the level table, where unlisted levels give 60.
         */
        fun jpegQualityForLevel(level: Int): Int {
            // 检查测试参数覆盖
            val testJpegQuality = WKCameraAbility.TEST_JPEG_QUALITY
            if (testJpegQuality > 0) {
                return testJpegQuality.coerceIn(1, 100)
            }
            // 按质量等级选择 JPEG 质量

            return when (level) {
                1 -> 30
                2 -> 50
                3 -> 70
                else -> 60
            }
        }

    }

}
