/*
 * Checks the glasses' jobs that Flutter calls: status queries, camera and capture, settings, the
 * teleprompter, file deletion, formatting and finding. Most cases go through `exchange`, which
 * makes the call, checks the command and payload the glasses received, and optionally answers. The
 * reply's `value`, `errorCode` or `answered` state is then compared. Some results also arrive on
 * events, which are listened to before the call. A null answer leaves the call open so that the
 * test can refuse it or leave it unanswered.
 */
package com.pritezo.aibuds.abmate

import com.pritezo.aibuds.Dart
import com.pritezo.aibuds.MyApplication
import com.pritezo.aibuds.earphone.EarphoneDevice
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The glasses' queries, camera, settings, teleprompter, files and finding, as Flutter asks for them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class AbMateGlassesJobsTest {
    private val dart = Dart.start()
    private val glasses = EarphoneDevice(MyApplication.abMateManager!!.repository)

    /**
     * Sends the call; the glasses get [command] with [payload] and, unless [answer] is null,
     * answer with it. Returns the reply that Dart got.
     */
    private fun exchange(method: String, arguments: Map<String, Any>?, command: Int, payload: ByteArray, answer: ByteArray?): Dart.Reply {
        // The call is made first, so the frame it sends is the last one the glasses received.
        val reply = dart.call(method, arguments)
        // The method name is the assertion message, so a failure shows which call went wrong.
        assertEquals(method, command, glasses.last().command)
        assertArrayEquals(method, payload, glasses.last().payload)
        if (answer != null) glasses.answer(command, *answer)
        return reply
    }

    private fun none() = ByteArray(0)
    /**
     * Takes Ints so that values above 0x7F fit; `toByte` keeps the low eight bits.
     */
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun statusQueriesAnswerWithTheGlassesValues() {
        val storage = dart.listen("glassStorageInfo")
        // The reply is the string "true". The first four answer bytes, read little-endian
        // (0x00001000), give totalSpace 4096 on the storage event.
        assertEquals("true", exchange("getStorageSpaceInfo", null, 0xCB, none(), b(0, 16, 0, 0, 0, 8, 0, 0)).value)
        assertEquals(4096L, JSONObject(storage.last() as String).getLong("totalSpace"))
        assertEquals(2, exchange("getGlassWorkState", null, 0xCF, none(), b(2)).value)
        assertEquals(true, exchange("getCoprocessorVersion", null, 0xC6, none(), b(0)).value)
        assertEquals(7, exchange("getMediaFileCount", null, 0xCD, none(), b(7)).value)
        // A refusal with code 1 comes back to Dart as error code "-1".
        assertEquals("-1", exchange("getMediaFileCount", null, 0xCD, none(), null).also { glasses.refuse(0xCD, 1) }.errorCode)
        // The camera info is answered without sending a frame.
        assertEquals(0, dart.call("getCameraInfo").value)

        // The answer starts with the requested entry 0x01; the last three bytes become the left,
        // right and case power.
        assertEquals("""{"leftPower":66,"rightPower":71,"casePower":35}""",
            exchange("getAbMatePower", null, 0x10, b(0x01), b(0x01, 3, 66, 71, 35)).value)
        // Asked for with an information request; the values come on their events.
        assertEquals(null, exchange("requestScreenConfig", null, 0x10, b(0x9A), null).value)
        val callState = dart.listen("callState")
        // The answer's last byte, 2, is the value the call state event gets.
        assertEquals(true, exchange("requireCallState", null, 0x10, b(0x89), b(0x89, 1, 2)).answered)
        assertEquals(listOf(2), callState)
        assertEquals(true, exchange("requireMediaType", null, 0x10, b(0x8F), null).answered)
        // Entries 0x09 and 0x0D are stored, so the getters that follow answer without asking the
        // glasses.
        glasses.info(0x09 to b(1), 0x0D to b(2))
        assertEquals(1, dart.call("getWorkMode").value)
        assertEquals(2, dart.call("getCurrentAnc").value)
    }

    @Test
    fun cameraAndCaptureAnswerWithTheGlassesStatus() {
        assertEquals(0, exchange("turnOnCamera", mapOf("mode" to 1), 0xC4, b(1), b(0)).value)
        assertEquals(0, exchange("turnOffCamera", null, 0xC5, none(), b(0)).value)
        assertFalse(exchange("sendCamera", mapOf("mode" to 2), 0x34, b(2), null).answered)
        assertEquals(1, exchange("startVideoRecording", null, 0xC7, none(), b(1)).value)
        assertEquals(0, exchange("startAudioRecording", null, 0xC8, none(), b(0)).value)
        assertEquals("-1", exchange("startAudioRecording", null, 0xC8, none(), null).also { glasses.refuse(0xC8, 2) }.errorCode)
        // The streaming call answers with the status as a string, not a number.
        assertEquals("0", exchange("startCameraStreaming", null, 0xE8, b(0, 0, 0), b(0)).value)
        // Type 0 sets entry 0x82 and type 1 sets 0x83; status 0 gives true and any other status
        // (here 3) gives false.
        assertEquals(true, exchange("setLimitTime", mapOf("type" to 0, "time" to 30), 0xC0, b(0x82, 30), b(0)).value)
        assertEquals(false, exchange("setLimitTime", mapOf("type" to 1, "time" to 60), 0xC0, b(0x83, 60), b(3)).value)
        assertEquals(true, exchange("setGlassResolution", mapOf("mode" to 1), 0xC0, b(0x93, 1), b(0)).value)
        assertEquals(true, exchange("switchScreen", null, 0xC0, b(0x9A, 0), b(0)).value)
    }

    @Test
    fun settingsReachTheGlasses() {
        val workMode = dart.listen("workMode")
        // A Long mode is accepted. The call itself is never answered; the glasses' status 0
        // reaches the workMode event as true.
        assertFalse(exchange("setWorkMode", mapOf("mode" to 2L), 0x25, b(2), b(0)).answered)
        assertEquals(listOf(true), workMode)
        // Earphone mode goes out with a leading 0 before the mode.
        assertFalse(exchange("setEarphoneMode", mapOf("mode" to 1), 0x29, b(0, 1), b(0)).answered)
        assertEquals(true, exchange("setDetection", mapOf("isOpen" to true), 0x26, b(1), b(0)).value)
        assertEquals(false, exchange("setDetection", mapOf("isOpen" to false), 0x26, b(0), b(1)).value)
        assertEquals(true, exchange("setGlassVolume", mapOf("mode" to 1, "volume" to 8), 0xC0, b(0x8E, 1, 8), b(0)).value)
        val time = dart.call("setGlassTime")
        // The payload is the phone's time in seconds as a little-endian Int, checked to within
        // five seconds of now.
        val seconds = java.nio.ByteBuffer.wrap(glasses.last().payload).order(java.nio.ByteOrder.LITTLE_ENDIAN).int
        assertEquals(System.currentTimeMillis() / 1000.0, seconds.toDouble(), 5.0)
        glasses.answer(0xD0, 0)
        assertEquals(0, time.value)
        assertEquals(true, exchange("setAbMateLanguage", mapOf("languageCode" to 3), 0x27, b(3), b(0)).value)
        // The glasses' status byte is the reply; a refused call answers 0.
        assertEquals(2, exchange("setTranslateMode", mapOf("mode" to 2L), 0xC3, b(2), b(2)).value)
        assertEquals(0, exchange("setTranslateMode", mapOf("mode" to 1), 0xC3, b(1), null).also { glasses.refuse(0xC3, 1) }.value)
    }

    @Test
    fun teleprompterStartsTakesWordsAndSpeed() {
        // Start sends (2, 1) and stop sends (3, 1).
        assertEquals(0, exchange("controlWordRequest", mapOf("isStart" to true), 0xC1, b(2, 1), b(0)).value)
        assertEquals(0, exchange("controlWordRequest", mapOf("isStart" to false), 0xC1, b(3, 1), b(0)).value)
        glasses.notify(0x0F, 20, 0)
        // The header is 1 followed by the text's byte length, 13, as four little-endian bytes.
        val words = exchange("sendWordRequest", mapOf("word" to "hello glasses"), 0xC2, b(1, 13, 0, 0, 0), b(0))
        // After the header is answered, the text goes out in 8-byte pieces, each prefixed with 2.
        // Each piece waits for the previous answer, and the call answers true after the last one.
        assertArrayEquals(b(2) + "hello gl".toByteArray(), glasses.last().payload)
        glasses.answer(0xC2, 0)
        assertArrayEquals(b(2) + "asses".toByteArray(), glasses.last().payload)
        glasses.answer(0xC2, 0)
        assertEquals(true, words.value)
        // The speed goes out as (10, speed, 0), and the glasses' answer byte is the reply.
        assertEquals(5, exchange("setWordSpeed", mapOf("speed" to 5), 0xC2, b(10, 5, 0), b(5)).value)
        assertEquals(3, exchange("queryWordSpeed", null, 0xC2, b(9, 1), b(3)).value)
        // A refused query answers -1.
        assertEquals(-1, exchange("queryWordSpeed", null, 0xC2, b(9, 1), null).also { glasses.refuse(0xC2, 1) }.value)
    }

    @Test
    fun filesAreDeletedAndStorageFormattedAndTheGlassesFound() {
        val deleted = dart.listen("deleteFileResult")
        val formatted = dart.listen("glassFormatStorageSpace")
        assertEquals(0, exchange("deleteGlassFile", mapOf("fileName" to "IMG_1.jpg"), 0xD1, "IMG_1.jpg".toByteArray(), b(0)).value)
        // A refusal is answered as -1, whatever the glasses' code; the code itself goes to the event.
        assertEquals(-1, exchange("deleteGlassFile", mapOf("fileName" to "IMG_2.jpg"), 0xD1, "IMG_2.jpg".toByteArray(), b(4)).value)
        assertEquals(listOf(0, 4), deleted)
        assertEquals(0, exchange("formatStorageSpace", null, 0xCC, none(), b(0)).value)
        assertEquals(listOf(0), formatted)

        // Mode 3 sends 1 to start finding and 0 to stop; neither call is answered.
        assertFalse(exchange("findEarPhone", mapOf("mode" to 3), 0x28, b(1), b(0)).answered)
        assertFalse(exchange("stopFindEarPhone", mapOf("mode" to 3), 0x28, b(0), b(0)).answered)
    }
}
