/*
 * Bridges the camera interface onto the connector's message feature and a JPEG preview session.
 * Camera status is sent as a boolean, and watch camera messages are mapped to ints. Preview runs
 * through at most one stored session: startPreview checks support, stops the previous session,
 * then stores and starts a new one. updatePreview and stopPreview act on whichever session is
 * stored.
 */
package com.pritezo.wearkit.fitcloud.ability.base

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.wearkit.apis.ability.base.WKCameraAbility
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.camera.WKImageProxy
import com.pritezo.wearkit.fitcloud.ability.b2b.DeviceFeatureSupport
import com.pritezo.wearkit.fitcloud.ability.base.preview.FcJpegPreviewAbility
import com.pritezo.wearkit.fitcloud.ability.base.preview.PreviewSession

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

class CameraAbilityAdapter(connector: FcConnector) : WKCameraAbility {

    private val connector = connector


    /**
     * 设置相机状态
     * 与 setCameraStatus 方法一样, 这样保持和 ability 一致性
     */
    override fun sendCameraMessage(message: Int): Completable {

        // Only messages 1 and 2 reach the watch, as false and true; any other value completes at
        // once without sending anything.
        val isUser: Boolean = when (message) {
            1 -> {
                false
            }

            2 -> {
                true
            }

            else -> {
                return Completable.complete()
            }

        }

        return connector.messageFeature().setCameraStatus(isUser);

    }

    /**
     * 监听手表的相机消息
     */
    override fun observeCameraMessage(): Observable<Int> {
        return connector.messageFeature()
            .observerMessage()
            .map(CameraMessageMapper)

    }

    /**
     * 开启相机预览设备的预览
     */
    override fun startPreview(fps: Int): Completable {

        if (!compat.isSupportPreview) {
            return Completable.error(WKUnsupportedException())
        }

        // Runs when startPreview is called, not at subscription, so the old session stops even if
        // the returned Completable is never subscribed.
        stopPreview()

        val controller = FcJpegPreviewAbility(connector)
        previewController = controller
        return controller.startPreview(fps)
            .doOnError { if (previewController === controller) stopPreview() }

    }

    /**
     * Volatile because start, stop and image updates may run on different threads, and each must
     * read the current session reference.
     */
    @Volatile
    private var previewController: PreviewSession? = null

    override val compat: WKCameraAbility.Compat get() {
        return compatImpl
    }

    override fun setCameraStatus(isUser: Boolean): Completable {
        return connector.messageFeature().setCameraStatus(isUser)
    }


    /**
     * 发送手机预览图片 (不支持)
     */
    @Deprecated("Use updatePreview(image) instead")
    override fun updatePreview(width: Int, data: ByteArray): Completable {
        return Completable.error(WKUnsupportedException())
    }

    override fun updatePreview(image: WKImageProxy) {
        // Images are dropped when no preview session is stored.
        previewController?.showImage(image)
    }

    /**
     * 停止预览
     */
    override fun stopPreview() {
        previewController?.stop()
        previewController = null
    }

    /**
     * 相机兼容性的配置
     */
    private val compatImpl = object : WKCameraAbility.Compat {
        // A getter, so support is queried again on every read instead of being fixed at
        // construction.
        override val isSupportPreview: Boolean
            get() = DeviceFeatureSupport.isFeatureSupported(
                connector,
                555
            )
    }


    // 将手表消息类型转换为相机消息
    private object CameraMessageMapper : Function<FcMessageInfo, Int> {
        override fun apply(it: FcMessageInfo): Int {
            // Types 21, 22 and 23 map to 3, 2 and 1; every other type becomes 0.
            return when (it.type) {
                21 -> 3
                22 -> 2
                23 -> 1
                else -> 0
            }
        }
    }
}
