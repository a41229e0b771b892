/*
 * Runs three Android services under Robolectric the way the system would start them: the
 * keep-alive service started through KeepAliveManager, the AI service started from Flutter's
 * startAIService call, and the notification listener passing posted notifications to a played
 * FitCloud watch. Robolectric only queues a startService request, so each test takes the queued
 * intent from the shadow application and builds the service from it. A Dart reply comes in only
 * after the service has run and dart.idle or dart.await has let the main looper turn. The watch
 * test connects first, builds the listener after that, and closes the connector and releases the
 * watch in finally.
 */
package com.pritezo.aibuds.entry

import android.Manifest
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Process
import android.service.notification.StatusBarNotification
import com.pellanex.sdk.core.keepalive.KeepAliveManager
import com.pritezo.aibuds.Dart
import com.pritezo.aibuds.MyApplication
import com.pritezo.aibuds.MyNotificationListenerService
import com.pritezo.aibuds.earphone.AIService
import com.pritezo.fitcloud.sdk.PlayedWatch
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcAppType
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.utils.BytesUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The services, started as Android starts them: the keep-alive, the AI chat's and the notification listener. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class ServicesTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theKeepAliveServiceRunsInTheForegroundUntilStopped() {
        KeepAliveManager.getInstance().startKeepAlive(app)
        val intent = shadowOf(app).nextStartedService
        // The service is built from the very intent startKeepAlive queued and then sent
        // onStartCommand with flags 0 and start id 1; create and startCommand between them must
        // put it in the foreground, since the notification is read right after.
        val service = Robolectric.buildService(KeepAliveManager.KeepAliveService::class.java, intent).create().startCommand(0, 1).get()

        // lastForegroundNotification is the one last passed to startForeground; it must not be
        // clearable, and its content intent must open this app's package.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Service Running", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.flags and Notification.FLAG_NO_CLEAR != 0)
        assertEquals(app.packageName, shadowOf(notification.contentIntent).savedIntent.`package`)

        KeepAliveManager.getInstance().stopKeepAlive(app)
        // stopKeepAlive must stop the same component it started, which the shadow records as the
        // next stopped service.
        assertEquals(intent.component, shadowOf(app).nextStoppedService.component)
    }

    @Test
    fun startAIServiceIsAnsweredOnceTheServiceIsInTheForeground() {
        val dart = Dart.start()
        val reply = dart.call("startAIService")
        // The reply must still be open right after the call: the channel answers only once the
        // service is in the foreground, not when the start is requested.
        assertFalse(reply.answered)

        val controller = Robolectric.buildService(AIService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Runs the main looper so the reply posted back to Flutter arrives.
        dart.idle()
        assertTrue(reply.answered)
        assertNull(reply.errorCode)
        assertTrue(shadowOf(controller.get()).lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(true, dart.call("aiServiceIsRunning").value)

        // After onDestroy, aiServiceIsRunning must turn false, as it was true while the service
        // ran.
        controller.destroy()
        assertEquals(false, dart.call("aiServiceIsRunning").value)
    }

    @Test
    fun anAIServiceTheSystemKeepsInTheBackgroundAnswersAnErrorAndStops() {
        val dart = Dart.start()
        val reply = dart.call("startAIService")

        val controller = Robolectric.buildService(AIService::class.java, shadowOf(app).nextStartedService).create()
        // Set before startCommand, so that the startForeground inside the start command throws as
        // it would for an app in the background; the service must then answer
        // AI_SERVICE_START_FAILED and stop itself.
        shadowOf(controller.get()).setThrowInStartForeground(ForegroundServiceStartNotAllowedException("app in background"))
        controller.startCommand(0, 1)
        dart.idle()
        assertEquals("AI_SERVICE_START_FAILED", reply.errorCode)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun postedNotificationsGoToTheConnectedWatchOnce() {
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        // Bluetooth on and BLUETOOTH_CONNECT held, so the connection to the played watch can run.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val watch = PlayedWatch("C0:11:22:33:44:77")
        val deviceInfo = FcDeviceInfo.deviceInfoWithFeatures(intArrayOf()).__getBytes()!!
        // The played watch answers each command/key pair it receives with the listed packets; the
        // device info is built with no features.
        watch.answer(3, 0x01) { listOf(FcProtocolPacket(3, 0x02, byteArrayOf(0))) }
        watch.answer(2, 0x30) { listOf(FcProtocolPacket(2, 0x31, byteArrayOf(0x11, deviceInfo.size.toByte()) + deviceInfo)) }
        // The kit reads the activity goal on connecting: 10000 steps, 8000 m, 400000 cal.
        val goal = BytesUtil.int2Bytes(10000, true) + BytesUtil.int2Bytes(8000, true) + BytesUtil.int2Bytes(400000, true)
        watch.answer(2, 0x99) { listOf(FcProtocolPacket(2, 0x9A.toByte(), goal)) }
        val dart = Dart.start()
        try {
            // The arguments Flutter sends; the reply is not awaited, the connector state is polled
            // for up to 10 s instead.
            dart.call("connectDevice", mapOf("deviceType" to 0, "authType" to 1, "mac" to watch.address, "userId" to "user-1",
                "sex" to true, "weight" to 60.0, "height" to 170.0, "age" to 30))
            assertTrue(dart.await(10000) { MyApplication.wearKit.connector.connectorState == ConnectorState.CONNECTED })

            val listener = Robolectric.buildService(MyNotificationListenerService::class.java).create().get()
            // Robolectric does not bind the listener as the system would, so onListenerConnected
            // is called by hand.
            listener.onListenerConnected()
            listener.onNotificationPosted(posted("com.twitter.android", "Bob", "hi", 1000))
            // The same notification reported again at once, the app's own, then another.
            listener.onNotificationPosted(posted("com.twitter.android", "Bob", "hi", 1100))
            listener.onNotificationPosted(posted(app.packageName, "AI Buds", "running", 1200))
            listener.onNotificationPosted(posted("org.example.chat", "Ann", "see you", 1300))

            // Waits for at least two 4/3 packets; the two next() reads then expect the Twitter
            // post first and the other app's second, so neither the repeat nor the app's own
            // notification may come before them.
            assertTrue(dart.await { watch.received.count { it.cmdId.toInt() == 4 && it.keyId.toInt() == 3 } >= 2 })
            assertArrayEquals(packet(FcAppType.TWITTER, "Bob:hi"), watch.next(4, 3).keyData)
            assertArrayEquals(packet(FcAppType.OTHERS_APP, "Ann:see you"), watch.next(4, 3).keyData)
        } finally {
            // In finally, so a failed assertion does not leave the application's WearKit connected
            // for later tests in this JVM.
            MyApplication.wearKit.connector.close()
            watch.release()
        }
    }

    private fun posted(pkg: String, title: String, text: String, time: Long): StatusBarNotification {
        val notification = Notification.Builder(app, "chat").setContentTitle(title).setContentText(text).build()
        // Every call uses id 7 and uid 1000 and only the package, title, text and post time
        // change, so the posts at 1000 and 1100 are the same notification reported twice.
        return StatusBarNotification(pkg, pkg, 7, null, 1000, 0, notification, Process.myUserHandle(), null, time)
    }

    /** 4/3: the type, shown from the start (0), no title, the text with its 2-byte length. */
    private fun packet(type: Int, text: String): ByteArray {
        val bytes = text.toByteArray()
        // The high length byte is always 0 and size.toByte() keeps only the low 8 bits, so texts
        // must stay under 256 UTF-8 bytes; "Ann:see you" is 11 bytes, giving [type, 0, 0, 0, 11]
        // followed by the text.
        return byteArrayOf(type.toByte(), 0, 0, 0, bytes.size.toByte()) + bytes
    }
}
