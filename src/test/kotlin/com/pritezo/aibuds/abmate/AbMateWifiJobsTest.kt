/*
 * Checks that photos and logs are pulled over Wi-Fi from a file server running on this machine,
 * that the live view's address arrives on its event, and that the phone's Wi-Fi and Wi-Fi Direct
 * checks report the phone's state. A job first sends the glasses station settings. The glasses
 * then answer, report their access point, and Robolectric's connectivity manager is told that the
 * network is available. Once the server address is reported, the app downloads over HTTP. Two
 * Robolectric shadows in this class supply the Wi-Fi Direct state and a channel close that does
 * nothing.
 */
package com.pritezo.aibuds.abmate

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.Looper
import com.pritezo.aibuds.Dart
import com.pritezo.aibuds.MyApplication
import com.pritezo.aibuds.earphone.EarphoneDevice
import fi.iki.elonen.NanoHTTPD
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiP2pManager
import java.net.Inet4Address
import java.net.InetAddress
import java.nio.file.Files

/**
 * Media and logs pulled over Wi-Fi, the live view's address (its player: entry.PagesTest), and the
 * phone's Wi-Fi checks. The glasses open their access point (station mode, the only one they
 * report) and their file server is played on this machine.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class, shadows = [AbMateWifiJobsTest.P2pState::class, AbMateWifiJobsTest.P2pChannel::class])
class AbMateWifiJobsTest {
    /**
     * Counting bytes, so a download that reorders or truncates data fails the byte comparison.
     */
    private val photo = ByteArray(3000) { it.toByte() }
    /**
     * Port 0 takes any free port, read later as `listeningPort`; the server starts with a 5000 ms
     * socket timeout as a daemon.
     */
    private val server = object : NanoHTTPD("127.0.0.1", 0) {
        // A JSON list of one photo and one log, each with its content, and 404 for any other path.
        override fun serve(session: IHTTPSession): Response = when (session.uri) {
            "/media" -> newFixedLengthResponse(Response.Status.OK, "application/json", """[{"id":7,"name":"IMG_7.jpg","size":3000}]""")
            "/media/7" -> newFixedLengthResponse(Response.Status.OK, "image/jpeg", photo.inputStream(), 3000)
            "/logs" -> newFixedLengthResponse(Response.Status.OK, "application/json", """[{"id":1,"name":"glasses.log","size":4}]""")
            "/logs/1" -> newFixedLengthResponse(Response.Status.OK, "text/plain", "boot")
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
        }
    }.apply { start(5000, true) }
    private val dart = Dart.start()
    /**
     * The shadowed connectivity manager lets the test add network callbacks and link properties.
     */
    private val connectivity = shadowOf(dart.activity.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

    @After
    fun tearDown() = server.stop()

    /** Glasses with station Wi-Fi (0x99) and live video (0x91) on an RTSP coprocessor (2). */
    private fun connect(): EarphoneDevice = AbMateLink(dart).connect(
        AbMateLink.advertisement("A4:C1:08:0F:9E:52"), "GLASSES", 2, 0x99 to byteArrayOf(2), 0x91 to byteArrayOf(0x40),
    )

    /**
     * The glasses take the station settings and the request that starts [start], open their access
     * point, and Android joins the phone to it; [endpoint]: their file server's address.
     */
    private fun joinStation(glasses: EarphoneDevice, start: Int, endpoint: Boolean) {
        // Waits for the station settings (0xC9), because the job sends them only after it starts.
        assertTrue(dart.await { glasses.received.any { it.command == 0xC9 } })
        val config = glasses.received.last { it.command == 0xC9 }.payload
        assertEquals(1, config[0].toInt())
        // The SSID is "AbMate" followed by the advertised MAC without colons.
        assertEquals("AbMateA4C1080F9E52", String(config, 2, config[1].toInt()))
        glasses.answer(0xC9, 0)
        // Answering the settings and then the job's start command leads the glasses to report
        // their access point with 0xB6.
        glasses.answer(start, 0)
        glasses.notify(0xB6, 1)
        assertTrue(dart.await { connectivity.networkCallbacks.isNotEmpty() })
        val network = ShadowNetwork.newInstance(1)
        connectivity.setLinkProperties(network, LinkProperties().apply {
            dhcpServerAddress = InetAddress.getByName("127.0.0.1") as Inet4Address
        })
        connectivity.networkCallbacks.single().onAvailable(network)
        // Notification 0xB8 carries the file server's URL; the live view does not need it.
        if (endpoint) glasses.notify(0xB8, *"http://127.0.0.1:${server.listeningPort}".toByteArray())
    }

    @Test
    fun mediaFilesArePulledOverWifiWithProgressEvents() {
        val progress = dart.listen("androidWifiFileTrans")
        val glasses = connect()
        val dir = Files.createTempDirectory("media").toFile()
        val taskId = dart.call("androidDownloadMediaFiles", mapOf("savePath" to dir.path)).value as String
        joinStation(glasses, 0xCA, true)

        // A status of 1 marks the end; every event before it must carry the same task id.
        assertTrue(dart.await { progress.any { (it as Map<*, *>)["status"] == 1 } })
        val events = progress.map { it as Map<*, *> }
        assertTrue(events.all { it["taskId"] == taskId })
        // The first event that names a file already reports 100 for the single 3000-byte photo.
        assertEquals(100, events.first { it["filePath"] != null }["progress"])
        val done = events.last()
        val saved = (done["downloadedFiles"] as List<*>).single() as String
        assertArrayEquals(photo, java.io.File(saved).readBytes())
        // The glasses hear that the file is saved (0x11, its id first).
        assertTrue(glasses.received.any { it.command == 0xC1 && it.payload[0].toInt() == 0x11 && it.payload[1].toInt() == 7 })
        assertEquals(true, dart.call("cancelAndroidDownload").value)
    }

    @Test
    fun theDeviceLogIsPulledOverWifi() {
        val glasses = connect()
        assertEquals(true, dart.call("isSupportDeviceLog").value)
        val log = dart.call("pullDeviceLog")
        joinStation(glasses, 0xCA, true)
        assertTrue(dart.await { log.answered })
        assertEquals("boot", java.io.File(log.value as String).readText())
    }

    @Test
    fun eachWifiLinkGivesTheGlassesANewPassword() {
        val glasses = connect()
        // Two pulls in a row, each waiting for its own new 0xC9 frame before joining.
        val passwords = List(2) { round ->
            val log = dart.call("pullDeviceLog")
            assertTrue(dart.await { glasses.received.count { it.command == 0xC9 } > round })
            joinStation(glasses, 0xCA, true)
            assertTrue(dart.await { log.answered })
            // The station settings: mode, SSID length, SSID, password length, password.
            val config = glasses.received.last { it.command == 0xC9 }.payload
            // With the 18-character SSID, the password length is at index 20 and the password
            // starts at index 21.
            String(config, 3 + config[1], config[2 + config[1]].toInt())
        }
        assertNotEquals(passwords[0], passwords[1])
    }

    @Test
    fun theLiveViewAddressComesOnItsEvent() {
        val urls = dart.listen("rtspUrl")
        val glasses = connect()
        assertEquals(true, dart.call("fetchRtspUrl").answered)
        // Joins with command 0xE8 and no server URL; the address is built from the DHCP server,
        // 127.0.0.1.
        joinStation(glasses, 0xE8, false)
        assertTrue(dart.await { urls.isNotEmpty() })
        assertEquals("rtsp://127.0.0.1:554/live/0", urls.single())
        dart.call("cancelFetchRtspUrl")
        // Cancelling sends 0xC5 to the glasses.
        assertEquals(0xC5, glasses.last().command)
    }

    @Test
    fun wifiChecksReadThePhonesState() {
        val app = dart.activity.application
        @Suppress("DEPRECATION")
        (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = false
        assertEquals(false, dart.call("isWifiEnabled").value)
        // The state is set before the check, because the shadow reads it when the request is made.
        P2pState.state = WifiP2pManager.WIFI_P2P_STATE_ENABLED
        val p2p = dart.call("checkWifiP2PState")
        // The shadow posts its answer to the main looper, so the reply is only set after idling.
        dart.idle()
        assertEquals(true, p2p.value)
    }

    /** Android's Wi-Fi Direct service, which Robolectric lacks: the state that the phone reports. */
    @Implements(WifiP2pManager::class)
    class P2pState : ShadowWifiP2pManager() {
        @Implementation
        protected fun requestP2pState(channel: WifiP2pManager.Channel, listener: WifiP2pManager.P2pStateListener) {
            // Answers on a later main-looper turn, not inside the call.
            Handler(Looper.getMainLooper()).post { listener.onP2pStateAvailable(state) }
        }

        companion object {
            /**
             * A companion field, so a value set in one test stays for the tests that run after it
             * in the same class loader; it starts as disabled.
             */
            var state = WifiP2pManager.WIFI_P2P_STATE_DISABLED
        }
    }

    /** A channel to that service: Robolectric's has no connection, so closing it has nothing to end. */
    @Implements(WifiP2pManager.Channel::class)
    class P2pChannel {
        @Implementation
        protected fun close() {}
    }
}
