/*
 * Drives RemoteCameraPlugin through its Flutter method channel inside a Robolectric
 * FlutterActivity. setUp registers three shadow cameras, grants CAMERA, installs MediaStoreStandIn
 * under MediaStore.AUTHORITY and adds the plugin to the activity's engine. call sends a method as
 * Dart would and spins the main looper until the result arrives. StandInCamera.bound() exposes the
 * camera the plugin has bound, or null, so tests can feed stills and frames and read its id,
 * flash, torch and zoom. The tests cover saving to the media store, capture and deletion,
 * recording, zoom and lens switching, the frame stream and the preview platform view.
 */
package com.pritezo.remote_camera

import android.Manifest
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Looper
import android.provider.MediaStore
import android.util.Range
import androidx.camera.core.StandInCamera
import androidx.camera.view.PreviewView
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RemoteCameraPluginTest {
    /**
     * On success, value is the result. On error, value holds the message and error holds the code.
     * notImplemented gives a null value with the code "notImplemented".
     */
    private data class Reply(val value: Any?, val error: String? = null)

    private lateinit var activity: FlutterActivity
    private lateinit var dart: DartExecutor
    private lateinit var media: MediaStoreStandIn
    /**
     * FF D8 and FF D9 are the JPEG start and end markers, with three filler bytes between them.
     */
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())

    @Before
    fun setUp() {
        val application = org.robolectric.RuntimeEnvironment.getApplication()
        // Main back lens 4.7 mm with flash and 1x-10x, an ultra-wide 2.2 mm, a LEGACY front camera.
        val cameras = shadowOf(application.getSystemService(CameraManager::class.java))
        // Camera 0 is the main back lens with flash and zoom 1 to 10. Camera 1 is the front,
        // LEGACY, with no zoom range. Camera 2 is the 2.2 mm back lens with zoom 1 to 2.
        cameras.addCamera("0", camera(CameraMetadata.LENS_FACING_BACK, 4.7f, Range(1f, 10f), flash = true))
        cameras.addCamera("1", camera(CameraMetadata.LENS_FACING_FRONT, 2.6f, null, legacy = true))
        cameras.addCamera("2", camera(CameraMetadata.LENS_FACING_BACK, 2.2f, Range(1f, 2f)))
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        // Registered under MediaStore.AUTHORITY, so the plugin's media inserts reach media.rows.
        media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        activity = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
        // The plugin is added after the activity is set up, so it attaches to that activity's own
        // engine.
        activity.flutterEngine.plugins.add(RemoteCameraPlugin())
        dart = activity.flutterEngine.dartExecutor
    }

    /**
     * The zoom range and hardware level are set only when given. That leaves camera 1 without
     * CONTROL_ZOOM_RATIO_RANGE and makes it the only LEGACY camera.
     */
    private fun camera(facing: Int, focal: Float, zoom: Range<Float>?, flash: Boolean = false, legacy: Boolean = false) =
        ShadowCameraCharacteristics.newCameraCharacteristics().also {
            val c = shadowOf(it)
            c.set(CameraCharacteristics.LENS_FACING, facing)
            c.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focal))
            c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
            if (zoom != null) c.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, zoom)
            if (legacy) c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
        }

    /** Runs the main looper until done, while the plug-in's worker threads do their part. */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // idle runs whatever the worker threads have posted to the main looper. The 2 ms sleep
            // lets those threads progress. After 5 s, check throws IllegalStateException with
            // "timed out".
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(2)
        }
    }

    private fun call(method: String, args: Map<String, Any?>? = null): Reply {
        var reply: Reply? = null
        // The result object is called on the main looper, possibly after worker threads finish,
        // which is why the wait below follows.
        dart.invokeFromDart(RemoteCameraPlugin.METHOD_CHANNEL, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(result) }
            override fun error(code: String, message: String?, details: Any?) { reply = Reply(message, code) }
            override fun notImplemented() { reply = Reply(null, "notImplemented") }
        })
        await { reply != null }
        // Not null here, since await returns only once reply is set.
        return reply!!
    }

    /**
     * Null while nothing is bound, as after close.
     */
    private fun bound() = StandInCamera.bound()

    /** A 4x4 I420 frame: 16 luma bytes, then 4 U and 4 V. */
    private val frame = ByteArray(24) { it.toByte() }

    @Test
    fun answersDeviceMakeAndBrand() {
        // ShadowBuild changes what Build reports for this test only.
        ShadowBuild.setManufacturer("Acme")
        ShadowBuild.setBrand("AcmeBrand")
        assertEquals(Reply("Acme"), call("getManufacturer"))
        assertEquals(Reply("AcmeBrand"), call("getBrand"))
    }

    @Test
    fun savesPhotoToMediaStore() {
        val photo = File(activity.cacheDir, "photo.jpg").apply { writeBytes(jpeg) }
        // A saved photo gives one row in the images collection, with MIME type image/jpeg.
        // IS_PENDING 0 shows an update followed the write.
        assertEquals(Reply(true), call("savePhotoFile", mapOf("path" to photo.path)))
        val (id, row) = media.rows.entries.single().toPair()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), row.getAsString("collection"))
        assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertArrayEquals(jpeg, media.bytes(id))
    }

    @Test
    fun opensTakesPictureAndDeletesTheCapture() {
        assertEquals(Reply(null), call("open", mapOf("front" to false)))
        // Sets the bytes the bound camera returns for the next still capture.
        bound()!!.setStill(jpeg)
        val path = call("takePicture").value as String
        // Captures are named remote_camera_ followed by digits and .jpg, and they hold the still's
        // bytes unchanged.
        assertTrue(File(path).name.matches(Regex("remote_camera_[0-9]+\\.jpg")))
        assertArrayEquals(jpeg, File(path).readBytes())
        assertEquals(Reply(null), call("deleteCapturedPhoto", mapOf("path" to path)))
        assertFalse(File(path).exists())
    }

    @Test
    fun deleteLeavesFilesThatAreNotCaptures() {
        // remote_camera_1.png does not match the capture pattern because it ends in .png. The
        // delete still replies null but leaves the file.
        val other = File(activity.cacheDir, "remote_camera_1.png").apply { writeBytes(jpeg) }
        assertEquals(Reply(null), call("deleteCapturedPhoto", mapOf("path" to other.path)))
        assertTrue(other.exists())
    }

    @Test
    fun recordsVideoAndDropsAnEmptyRecording() {
        call("open")
        assertEquals(Reply(null), call("startRecording", mapOf("enableAudio" to true)))
        // deliverFrame returns true when the camera accepts the frame. The finished recording
        // holds exactly the delivered bytes.
        assertTrue(bound()!!.deliverFrame(4, 4, frame))
        val path = call("stopRecording").value as String
        assertArrayEquals(frame, File(path).readBytes())
        assertEquals(Reply(true), call("saveVideoFile", mapOf("path" to path)))
        assertEquals("video/mp4", media.rows.values.single().getAsString(MediaStore.MediaColumns.MIME_TYPE))

        // A second recording with no frame makes stopRecording fail with recordingFailed. Only the
        // first .mp4 remains in the cache.
        call("startRecording")
        assertEquals("recordingFailed", call("stopRecording").error)
        assertEquals(listOf(File(path).name), activity.cacheDir.list()!!.filter { it.endsWith(".mp4") })
    }

    @Test
    fun aSecondStopWhileTheFirstIsFinishingLeavesTheFirstAnswered() {
        call("open")
        call("startRecording")
        assertTrue(bound()!!.deliverFrame(4, 4, frame))
        var first: Any? = null
        // The first stop is sent without waiting. Its callback fires later, from the main looper.
        dart.invokeFromDart(RemoteCameraPlugin.METHOD_CHANNEL, "stopRecording", null, object : MethodChannel.Result {
            override fun success(result: Any?) { first = result }
            override fun error(code: String, message: String?, details: Any?) { first = code }
            override fun notImplemented() {}
        })
        // A second stop arriving while the first is still finishing answers notRecording. The
        // first still finishes with the recording's path.
        assertEquals("notRecording", call("stopRecording").error)
        await { first != null }
        assertArrayEquals(frame, File(first as String).readBytes())
    }

    @Test
    fun bindsWithoutVideoWhenTheCameraCannotAndAfterClose() {
        // Camera 1 is the only LEGACY camera set up. Once it is bound, startRecording answers
        // videoUnavailable.
        call("open", mapOf("front" to true))
        assertEquals("1", bound()!!.id())
        assertEquals("videoUnavailable", call("startRecording").error)

        // Reopening with no arguments binds the back camera, and recording starts (reply null).
        // close then leaves nothing bound.
        call("open")
        assertEquals(Reply(null), call("startRecording"))
        call("close")
        assertNull(bound())
        // ensureBound binds camera 0 again after close, but startRecording on it then answers
        // videoUnavailable.
        call("ensureBound")
        assertEquals("0", bound()!!.id())
        assertEquals("videoUnavailable", call("startRecording").error)
    }

    @Test
    fun setsFlashTorchZoomLensAndCloses() {
        call("open")
        // Flash mode "on" is set before the capture, so flashFired reports true once takePicture
        // returns.
        call("setFlash", mapOf("mode" to "on"))
        bound()!!.setStill(jpeg)
        call("takePicture")
        assertTrue(bound()!!.flashFired())
        call("setTorch", mapOf("on" to true))
        assertTrue(bound()!!.torchOn())

        // The ultra-wide is 2.2 / 4.7 of the main lens: the display range starts at 0.5x.
        assertEquals(Reply(mapOf("min" to 0.5, "max" to 10.0)), call("zoomRange"))
        // 2.2 / 4.7 ≈ 0.47 shows as 0.5. A display zoom of 0.6 selects camera 2 at 0.6 / 0.5 =
        // 1.2.
        call("setZoom", mapOf("zoom" to 0.6))
        assertEquals("2", bound()!!.id())
        assertEquals(1.2f, bound()!!.zoomState.value!!.zoomRatio, 0.001f)
        // At 3x the back main camera 0 is bound again at ratio 3, and the torch is still on after
        // the lens change.
        call("setZoom", mapOf("zoom" to 3))
        assertEquals("0", bound()!!.id())
        assertEquals(3f, bound()!!.zoomState.value!!.zoomRatio, 0.001f)
        assertTrue(bound()!!.torchOn())

        // switchLens with front true binds camera 1.
        assertEquals(Reply(null), call("switchLens", mapOf("front" to true)))
        assertEquals("1", bound()!!.id())
        call("close")
        assertNull(bound())
    }

    @Test
    fun streamsAnalysisFrames() {
        val events = mutableListOf<Any?>()
        // Events are collected as they come. An error adds its code instead of a map.
        dart.listenFromDart(RemoteCameraPlugin.FRAME_CHANNEL, null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event) }
            override fun error(code: String, message: String?, details: Any?) { events.add(code) }
            override fun endOfStream() {}
        })
        // Opens with previewThrottleMs 0, after which a single delivered frame yields exactly one
        // event.
        call("open", mapOf("previewThrottleMs" to 0))
        assertTrue(bound()!!.deliverFrame(4, 4, frame))
        await { events.isNotEmpty() }
        val event = events.single() as Map<*, *>
        assertEquals(4, event["width"])
        val planes = event["planes"] as List<*>
        val luma = planes[0] as Map<*, *>
        // The luma plane is the first 16 bytes with a row stride of 4, the width. Plane 2 is the V
        // bytes at 20 to 23, and U at 16 to 19 is not checked.
        assertArrayEquals(frame.copyOf(16), luma["bytes"] as ByteArray)
        assertEquals(4, luma["bytesPerRow"])
        assertArrayEquals(frame.copyOfRange(20, 24), (planes[2] as Map<*, *>)["bytes"] as ByteArray)
    }

    @Test
    fun showsThePreviewInItsPlatformViewAndDropsVideoWhenItStaysIdle() {
        // "front" is true only as a boolean; the scale type is passed on to the view.
        call("open", mapOf("front" to "yes", "previewScaleType" to "fillCenter"))
        // The view is created for view type "pritezo_remote_camera/preview" with id 7 and set as
        // content, so it is attached to a window. The PreviewView arrives as its only child.
        val view = activity.flutterEngine.platformViewsController
            .createForDart(activity, "pritezo_remote_camera/preview", 7, null)
        activity.setContentView(view.view)
        val container = view.view as android.view.ViewGroup
        await { container.childCount == 1 }
        val preview = container.getChildAt(0) as PreviewView
        assertEquals(PreviewView.ScaleType.FILL_CENTER, preview.scaleType)
        assertEquals("0", bound()!!.id())
        bound()!!.deliverFrame(4, 4, frame)
        // A delivered frame moves the preview to STREAMING.
        assertEquals(PreviewView.StreamState.STREAMING, preview.previewStreamState.value)

        // Bound again with video, a preview that stays idle makes the session drop video.
        call("close")
        call("open")
        // Advances the main looper's clock by PREVIEW_IDLE_TIMEOUT_MS with no frames, after which
        // startRecording answers videoUnavailable. A later frame still makes the preview stream.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CameraXSession.PREVIEW_IDLE_TIMEOUT_MS))
        assertEquals("videoUnavailable", call("startRecording").error)
        bound()!!.deliverFrame(4, 4, frame)
        assertEquals(PreviewView.StreamState.STREAMING, preview.previewStreamState.value)
    }
}
