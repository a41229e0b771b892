/*
 * Starts the app the way Android does, through Dart.start, then checks the application and SDK
 * instances, the platform handler of each Flutter channel, the camera plug-in, the RTSP player's
 * platform-view factory, and a getAppInfo reply read back through the method channel.
 */
package com.pritezo.aibuds

import com.pritezo.remote_camera.RemoteCameraPlugin
import com.pritezo.wearkit.abmate.apis.AbMateSDK
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The program started as Android starts it, with Flutter's Dart side played through the engine's messenger. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class StartTest {

    @Test
    fun startsAndAnswersTheDartSide() {
        val dart = Dart.start()
        assertTrue(MyApplication.application is MyApplication)
        assertTrue(MyApplication.wearKit.rawSDK is AbMateSDK)

        val engine = dart.activity.flutterEngine!!
        // Each channel name is also the assert message, so a failure names the channel that has no
        // handler.
        listOf(
            Dart.NATIVE,
            "com.priteZo.soundBuds/event",              // WareHouseChannel
            "com.priteZo.soundBuds/earphoneState",      // ABMateChannel
            "com.priteZo.soundBuds/aiChat",             // StarBurstChannel
            "com.priteZo.soundBuds/aiGlassPreviewResult", // SJGlassChannel
            "pritezo_remote_camera/android",            // the camera plug-in
        ).forEach { assertTrue(it, dart.executor.hasPlatformHandler(it)) }
        assertTrue(engine.plugins.has(RemoteCameraPlugin::class.java))
        // Asks for the view with id 1 and no creation arguments; a null result would mean no
        // factory is registered under that type.
        assertNotNull(engine.platformViewsController.createForDart(dart.activity, "com.pritezo.aibuds/rtsp_player", 1, null))

        val reply = dart.call("getAppInfo")
        // The reply comes back as a JSON string, and its packageName field must match the
        // activity's package.
        assertEquals(dart.activity.packageName, JSONObject(reply.value as String).getString("packageName"))
    }
}
