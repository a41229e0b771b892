package com.pritezo.aibuds

import android.os.Looper
import com.pritezo.remote_camera.RemoteCameraPlugin
import com.pritezo.wearkit.abmate.apis.AbMateSDK
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The program started as Android starts it, with Flutter's Dart side played through the engine's messenger. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class StartTest {

    @Test
    fun startsAndAnswersTheDartSide() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(MyApplication.application is MyApplication)
        assertTrue(MyApplication.wearKit.rawSDK is AbMateSDK)

        val engine = activity.flutterEngine!!
        val dart = engine.dartExecutor
        listOf(
            "com.priteZo.soundBuds/native",
            "com.priteZo.soundBuds/event",              // WareHouseChannel
            "com.priteZo.soundBuds/earphoneState",      // ABMateChannel
            "com.priteZo.soundBuds/aiChat",             // StarBurstChannel
            "com.priteZo.soundBuds/aiGlassPreviewResult", // SJGlassChannel
            "pritezo_remote_camera/android",            // the camera plug-in
        ).forEach { assertTrue(it, dart.hasPlatformHandler(it)) }
        assertTrue(engine.plugins.has(RemoteCameraPlugin::class.java))
        assertNotNull(engine.platformViewsController.createForDart(activity, "com.pritezo.aibuds/rtsp_player", 1, null))

        var reply: Any? = null
        dart.invokeFromDart("com.priteZo.soundBuds/native", "getAppInfo", null, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
            override fun notImplemented() { reply = "notImplemented" }
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.packageName, JSONObject(reply as String).getString("packageName"))
    }
}
