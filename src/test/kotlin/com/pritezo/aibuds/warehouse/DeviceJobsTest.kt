/*
 * Reads the watch's capabilities and identity through Flutter calls, first with no watch and then
 * after connecting a double. The double's device info and settings switch features on or off. Each
 * call is made on its own and its value compared, so a test catches both a wrong default before
 * pairing and a flag that ignores what the watch reports.
 */
package com.pritezo.aibuds.warehouse

import com.pritezo.aibuds.MyApplication
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs

/** What Flutter reads of the watch: capability flags, device information, earphone functions, serial number. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class DeviceJobsTest : WatchStart() {

    /**
     * The fifteen Boolean calls; readFlags maps each name to its value.
     */
    private val flags = listOf(
        "isSupportOfflineSpeech", "isSupportSpeechAi", "isCameraSupportVideo", "isCameraSupportPreview",
        "isSupportSongPush", "isChatUsePhoneMic", "isSupportCustomDialStyle", "isSupportDial", "isSupportDialComponent",
        "isSupportDanMuBackground", "isSupportCarouselDial", "isSupportXMLY", "isSupportVideoBackground",
        "isEarphoneCommandFromCase", "isSupportDeviceSnInfo",
    )

    private fun readFlags() = flags.associateWith { dart.call(it).value }

    @Test
    fun flagsFollowTheFeaturesTheWatchReports() {
        // Offline speech 586, chat 535, preview 555, music 298, phone mic 590, dial push 263, components 285, case
        // commands 583, serial 584 (294 and XMLY 602 are reported inverted: left off); display modes 1 carousel,
        // 2 DanMu, 4 video. The watch kit has no camera video.
        connect(deviceInfo(586, 535, 555, 298, 590, 263, 285, 583, 584), settings(33 to 7))
        assertEquals(flags.associateWith { it != "isCameraSupportVideo" }, readFlags())
    }

    @Test
    fun withoutAWatchEveryFlagIsFalse() {
        // Before pairing the program's kit is the earphone's.
        assertEquals(flags.associateWith { false }, readFlags())
    }

    @Test
    fun deviceAndAppInformation() {
        // The first six bytes become the model, printed in upper-case hex as 000000008AB1.
        connect(deviceInfo { bytes ->
            byteArrayOf(0, 0, 0, 0, 0x8A.toByte(), 0xB1.toByte()).copyInto(bytes, 0)
            // Bytes 24 to 27 carry the version; 0x02 and 0x17 read as 2.1.7.
            byteArrayOf(0, 0, 0x02, 0x17).copyInto(bytes, 24)
        })
        val device = JSONObject(dart.call("getDeviceInfo").value as String)
        assertEquals("FIT_CLOUD", device.getString("type"))
        assertEquals("000000008AB1", device.getString("model"))
        assertEquals("2.1.7", device.getString("version"))
        assertEquals(240, device.getJSONObject("shape").getInt("width"))
        val app = JSONObject(dart.call("getAppInfo").value as String)
        assertEquals("1.1.1", app.getString("version"))
        assertEquals("111", app.getString("buildNumber"))
        val files = RuntimeEnvironment.getApplication().getExternalFilesDir(null)!!
        // The shadow's arguments are block count, free blocks and available blocks. With its
        // 4096-byte blocks, the free disk bytes come from the 250 available blocks, 1,024,000, not
        // from the 300 free ones.
        ShadowStatFs.registerStats(files, 1000, 300, 250)
        assertEquals(250L * 4096, dart.call("getFreeDiskBytes").value)
        assertEquals(5L, dart.call("getVideoDialDuration").value)
        assertEquals(emptyList<String>(), dart.call("getDialQualityLevels").value)
        val ai = dart.call("getAIAbilitySupport").value as Map<*, *>
        assertEquals(setOf("chat", "record", "callRecord", "translate", "recordHistory"), ai.keys)
    }

    @Test
    fun earphoneFunctionsFollowTheWatchOrDefaultToSupported() {
        val before = JSONObject(dart.call("getEarphoneCaseSupportFunction").value as String)
        // Before any watch, these case functions default to supported.
        assertTrue(before.getBoolean("isSupportFindEarphoneCase") && before.getBoolean("isSupportTimeFormat"))
        // Dial push 263; finding (592) reported inverted: no finding of the case; no contacts (271), custom keys
        // (574) nor OTA (575).
        connect(deviceInfo(263, 592))
        val case = JSONObject(dart.call("getEarphoneCaseSupportFunction").value as String)
        // Only finding the case and contacts read false for this watch.
        assertEquals(listOf(true, true, false, false, true),
            listOf("isSupportCamera", "isSupportWallPaper", "isSupportFindEarphoneCase", "isSupportContact", "isSupportTimeFormat").map(case::getBoolean))
        val earphone = JSONObject(dart.call("getEarphoneSupportFunction").value as String)
        // ANC and equalizer stay on, while earphone control and firmware update are off for this
        // watch.
        assertEquals(listOf(true, true, false, false),
            listOf("isSupportAnc", "isSupportEqualizer", "isSupportEarphoneControl", "isSupportFirmwareUpdate").map(earphone::getBoolean))
    }

    @Test
    fun serialNumberIsAskedOfTheWatch() {
        // Without the watch there is none.
        val none = dart.call("getDeviceSnInfo")
        assertTrue(dart.await { none.answered })
        // With no watch the call is still answered, with an empty string.
        assertEquals("", none.value)
        // The serial number answer is a length byte, 6, then the six characters.
        watch.answer(9, 0x20) { listOf(FcProtocolPacket(9, 0x21, byteArrayOf(6) + "SN0042".toByteArray())) }
        connect(deviceInfo(584))
        assertEquals(true, dart.call("isSupportDeviceSnInfo").value)
        val reply = dart.call("getDeviceSnInfo")
        assertTrue(dart.await { reply.answered })
        assertEquals("SN0042", reply.value)
    }
}
