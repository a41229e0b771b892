/*
 * Checks the earphone jobs that Flutter calls through the Dart bridge: keys, preset equalizer,
 * speech recognition mode, and firmware upgrades for the earphone and the glasses' camera. Each
 * test makes a call, reads the frame the app sent from the played device's `last()`, and then has
 * the device answer, refuse or report information entries. It then checks the reply or the values
 * that arrived on the listened events. A reply is only settled after the device answers, so the
 * answer always comes before the check of `value`.
 */
package com.pritezo.aibuds.abmate

import com.pritezo.aibuds.Dart
import com.pritezo.aibuds.MyApplication
import com.pritezo.aibuds.earphone.EarphoneDevice
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Keys, equalizer, speech recognition and the firmware upgrades, as Flutter asks for them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class AbMateEarphoneJobsTest {
    /**
     * Each test gets a fresh Dart side and a device played over the app's AbMate repository, so no
     * test sees frames or events left by another.
     */
    private val dart = Dart.start()
    private val device = EarphoneDevice(MyApplication.abMateManager!!.repository)

    @Test
    fun keysAndPresetEqualizerReachTheEarphoneAndItsAnswersComeBack() {
        val equalizer = dart.listen("equalizer")
        val keys = dart.listen("earphoneKey")
        // The key type and function go out as a two-byte payload in that order; the call stays
        // open until the device answers command 0x22 with status 0.
        val key = dart.call("setEarOperation", mapOf("keyType" to 2, "keyFunction" to 5))
        assertArrayEquals(byteArrayOf(2, 5), device.last().payload)
        device.answer(0x22, 0)
        assertEquals(true, key.value)

        // A preset as Dart lists it goes back with its mode, which Dart may send as a Long.
        val presets = JSONArray(dart.call("getAllEqualizer").value as String)
        assertEquals(6, presets.length())
        val pop = presets.getJSONObject(1).getJSONArray("gains")
        val gains = ByteArray(pop.length()) { pop.getInt(it).toByte() }
        // A set call is not answered at once; its outcome arrives on the equalizer event instead.
        assertFalse(dart.call("setEqualizer", mapOf("mode" to 1L, "gains" to gains)).answered)
        assertEquals(0x20, device.last().command)
        // Mode 1 comes first, followed by the ten gains of preset 1; the Long mode is read the
        // same as an Int.
        assertArrayEquals(byteArrayOf(1, 3, 1, 0, -2, -4, -4, -2, 0, 1, 2), device.last().payload)
        device.answer(0x20, 0)
        dart.call("setEqualizer", mapOf("mode" to 2, "gains" to gains))
        // The refusal with code 1 shows up as false, so the event gets one true and one false, in
        // call order.
        device.refuse(0x20, 1)
        assertEquals(listOf(true, false), equalizer)

        // There is no current equalizer until the device reports one.
        assertEquals(null, dart.call("getCurrentEqualizer").value)
        assertFalse(dart.call("getEq").answered)
        assertArrayEquals(byteArrayOf(0x22, 0x03), device.last().payload)
        // Entry 0x05 is the mode byte followed by the gains, so the current equalizer becomes 1.
        // Entry 0x06 = (2, 5) sets key 2 to function 5 in the key event's JSON.
        device.info(0x05 to byteArrayOf(1) + gains, 0x06 to byteArrayOf(2, 5))
        assertEquals(1, dart.call("getCurrentEqualizer").value)
        assertEquals(5, JSONObject(keys.last() as String).getInt("2"))
    }

    @Test
    fun speechRecognitionModeIsSentAsTheUserChoseIt() {
        // Mode 1 goes out as command 0x30 with payload 1; when the mode is missing, 0 is sent.
        assertFalse(dart.call("setSpeechRecognitionMode", mapOf("mode" to 1)).answered)
        assertEquals(0x30, device.last().command)
        assertArrayEquals(byteArrayOf(1), device.last().payload)
        dart.call("setSpeechRecognitionMode")
        assertArrayEquals(byteArrayOf(0), device.last().payload)
        // Sending a mode does not itself switch the repository's recognition flag on.
        assertFalse(MyApplication.abMateManager!!.repository.openRecognitionMode)
    }

    @Test
    fun earphoneFirmwareFromALocalFileReportsItsProgressAndErrors() {
        device.info(0x02 to byteArrayOf(4, 3, 2, 1))
        assertEquals("1.2.3.4", dart.call("getEarphoneVersion").value)
        val progress = dart.listen("earphoneOTAProgress")
        val errors = dart.listen("earphoneOTAError")
        val firmware = File.createTempFile("buds", ".fota").apply { writeBytes(ByteArray(20) { it.toByte() }) }

        assertFalse(dart.call("startEarphoneOTA", mapOf("filePath" to firmware.path, "updateVersion" to "2.0")).answered)
        // The first frame carries the file's length (20) as four little-endian bytes, followed by
        // the version text.
        assertArrayEquals(byteArrayOf(20, 0, 0, 0) + "2.0".toByteArray(), device.last().payload)
        // Each command is only sent after the previous one is answered; 0x41 comes twice for this
        // 20-byte file.
        for (command in listOf(0x40, 0x41, 0x41, 0x42)) {
            assertEquals(command, device.last().command)
            device.answer(command, 0)
        }
        // The three answered steps after the first one give progress 80, 99 and 100.
        assertEquals(listOf(80, 99, 100), progress)

        dart.call("startEarphoneOTA", mapOf("filePath" to firmware.path + ".missing", "updateVersion" to "2.0"))
        dart.call("startEarphoneOTA", mapOf("filePath" to firmware.path, "updateVersion" to "2.0"))
        device.refuse(0x40, 9)
        // A missing file gives error 1002 without sending anything; a refused first step gives
        // 1004.
        assertEquals(listOf(1002, 1004), errors)
        assertFalse(dart.call("startOTA").answered)
    }

    @Test
    fun glassesCameraFirmwareAnswersAtOnceAndReportsOnItsEvent() {
        val states = dart.listen("glassCameraOtaState")
        val firmware = File.createTempFile("camera", ".fota").apply { writeBytes(ByteArray(10)) }
        // The camera upgrade answers true at once; its progress and outcome come only on the state
        // event.
        assertEquals(true, dart.call("startQZOta", mapOf("otaUrl" to firmware.path)).value)
        for (command in listOf(0x40, 0x41, 0x42)) device.answer(command, 0)
        // Lets the posted events run before the list is read.
        dart.idle()
        // The data steps report state 1 at 99, and the end reports state 3 at 100.
        assertEquals(listOf(1 to 99, 3 to 100), states.map { JSONObject(it as String).let { j -> j.getInt("state") to j.getInt("progress") } })

        // A .zip path is still answered true, but its event reports state 255 with error code 6.
        assertEquals(true, dart.call("startQZOta", mapOf("otaUrl" to firmware.path.replace(".fota", ".zip"))).value)
        dart.idle()
        val failed = JSONObject(states.last() as String)
        assertEquals(255, failed.getInt("state"))
        assertEquals(6, failed.getInt("errorCode"))
    }
}
