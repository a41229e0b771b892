/*
 * Checks that the device's information entries, notifications and the phone's own broadcasts reach
 * the matching Flutter events, each with the value shape Dart expects. A single `info` call feeds
 * many entries at once, and `dart.idle()` lets the posted events run before anything is checked.
 * The screen and debug entries are decoded from fixed byte layouts, and entries of other sizes
 * produce no event.
 */
package com.pritezo.aibuds.abmate

import android.content.Intent
import android.net.wifi.p2p.WifiP2pManager
import com.pritezo.aibuds.Dart
import com.pritezo.aibuds.MyApplication
import com.pritezo.aibuds.earphone.EarphoneDevice
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The event channels that the device's reports feed, as Flutter listens to them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class AbMateEventsTest {
    private val dart = Dart.start()
    private val glasses = EarphoneDevice(MyApplication.abMateManager!!.repository)

    /**
     * Takes Ints so that values above 0x7F can be written without casts; `toByte` keeps the low
     * eight bits, so 0xAA becomes -86.
     */
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun deviceReportsReachTheirEvents() {
        // event, the information entry that feeds it, and what Dart gets
        val reports = listOf(
            Triple("earphoneBattery", 0x01 to b(90, 85, 40), """{"leftPower":90,"rightPower":85,"casePower":40}"""),
            Triple("wareHouseAddress", 0x04 to b(0xAA, 0xBB, 0xCC, 1, 2, 3), "AA:BB:CC:01:02:03"),
            Triple("detectionStatus", 0x0A to b(1), true),
            Triple("deviceCurrentLanguage", 0x0B to b(4), 4),
            Triple("glassVersion", 0x80 to "1.0.3".toByteArray(), "1.0.3"),
            Triple("glassSn", 0x81 to "SN42".toByteArray(), "SN42"),
            Triple("videoLimit", 0x82 to b(30), 30),
            Triple("audioLimit", 0x83 to b(60), 60),
            Triple("supportCallRecord", 0x84 to b(1), true),
            Triple("isSupportVolume", 0x85 to b(1), 1),
            Triple("glassModel", 0x86 to "G1".toByteArray(), "G1"),
            Triple("isSupportAudio", 0x87 to b(1), 1),
            Triple("isSupportAppList", 0x88 to b(0), 0),
            Triple("isSupportDetection", 0x8A to b(1), 1),
            Triple("currentVolumeType", 0x8D to b(2), "2"),
            Triple("currentVolume", 0x8E to b(1, 9), """{"mode":1,"volume":9}"""),
            Triple("currentMediaType", 0x8F to b(1), 1),
            Triple("glassSpeed", 0x90 to b(4), 4),
            Triple("glassResolution", 0x93 to b(2), 2),
            Triple("aiChatSupport", 0x95 to b(3), 3),
            Triple("supportLanguage", 0x98 to "zh,en".toByteArray(), listOf("zh", "en")),
            Triple("glassWorkState", 0x9C to b(3), 3),
            Triple("glassCameraState", 0x9D to b(1), 1),
            Triple("glassMediaCount", 0x9E to b(5), "5"),
        )
        // All events are listened to before the entries arrive, so none of them is missed.
        val events = reports.associate { (name) -> name to dart.listen(name) }
        val ability = dart.listen("glassAbility")
        val cameraOff = dart.listen("glassCameraTurnOffState")
        val picture = dart.listen("glassPicPath")
        // Every entry in the table goes out in one information report, together with the 0x91
        // ability entry.
        glasses.info(*reports.map { it.second }.toTypedArray(), 0x91 to b(0x40, 1))
        glasses.notify(0xB0, 1)
        // The picture path comes from the repository, not from a device frame, and arrives as JSON
        // with a `path` field.
        MyApplication.abMateManager!!.repository.setGlassPicPath("r1", "/pic.jpg")
        dart.idle()

        // Each event must get exactly one value. The types differ: some come as JSON or plain
        // strings, some as numbers, some as booleans.
        reports.forEach { (name, _, expected) -> assertEquals(name, listOf(expected), events[name]) }
        // The ability entry is handed on as its raw bytes.
        assertArrayEquals(b(0x40, 1), ability.single() as ByteArray)
        assertEquals(listOf(1), cameraOff)
        assertEquals("/pic.jpg", JSONObject(picture.single() as String).getString("path"))
    }

    @Test
    fun screenConfigAndDebugInfoAreReadFromTheirBytesAndOtherSizesDropped() {
        val screen = dart.listen("screenConfig")
        val debug = dart.listen("debugInfo")
        // Entry 0x94 is read as four little-endian 32-bit words in hex: 78 56 34 12 becomes
        // 0x12345678, and FF 00 00 80 becomes 0x800000FF.
        glasses.info(0x9A to b(1, 0), 0x94 to b(0x78, 0x56, 0x34, 0x12, 1, 0, 0, 0, 0xFF, 0, 0, 0x80, 0, 0, 0, 0))
        glasses.info(0x9A to b(0, 1))
        // A 3-byte 0x9A entry and a 3-byte 0x94 entry are dropped, so each event keeps only the
        // reports made above.
        glasses.info(0x9A to b(1, 0, 0), 0x94 to b(1, 2, 3))
        // The pair (1, 0) reads as supported and landscape, and (0, 1) as neither.
        assertEquals(listOf(true to true, false to false), screen.map {
            JSONObject(it as String).let { j -> j.getBoolean("isSupport") to j.getBoolean("isLandscape") }
        })
        val info = JSONObject(debug.single() as String)
        assertEquals(listOf("0x12345678", "0x00000001", "0x800000FF", "0x00000000"),
            listOf("type", "event", "param1", "param2").map { info.getString(it) })
    }

    @Test
    fun wifiDirectStateFollowsThePhone() {
        val state = dart.listen("systemWifiP2PState")
        val app = dart.activity.application
        // The enabled state is sent sticky; the later plain broadcast with the disabled state must
        // also reach the event.
        app.sendStickyBroadcast(Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED))
        dart.idle()
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED))
        dart.idle()
        assertEquals(listOf(true, false), state)
    }
}
