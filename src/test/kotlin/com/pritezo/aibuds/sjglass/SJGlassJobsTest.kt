/*
 * Drives SJGlassChannel's methods and event streams from the Flutter side against ShenJu glasses
 * played over GATT. start turns on the adapter, loads the glasses' settings answers, launches the
 * program and, unless told not to, connects with connectDevice and waits for CONNECTED with an
 * SJUniWatch as the raw SDK. A test then sets the glasses' answer for a URN before calling, reads
 * back with sent what the phone wrote under that URN, and checks event streams with heard, which
 * keeps pushing a value until the listener gets it. tearDown releases the WearKit and clears the
 * BLE and codec state, so the next test starts with no connection and no decoder.
 */
package com.pritezo.aibuds.sjglass

import android.bluetooth.BluetoothManager
import android.content.Context
import android.media.MediaFormat
import com.dornerex.sdk.NodeCodec
import com.dornerex.sdk.SJUniWatch
import com.dornerex.sdk.entity.DataFormat
import com.polidea.rxandroidble3.RxBlePeripheral
import com.pritezo.aibuds.Dart
import com.pritezo.aibuds.MyApplication
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.shenju.GattGlasses
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections

/**
 * The jobs of SJGlassChannel as Flutter reaches them: the program started, the glasses connected
 * through connectDevice (device type 2, the ShenJu kit) and played over GATT by [GattGlasses].
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class SJGlassJobsTest {
    /**
     * JUnit makes a new instance for each test, so answers set on these glasses do not carry over
     * into the next test.
     */
    private val glasses = GattGlasses("AA:BB:CC:DD:EE:13")
    /**
     * Set by start, which must run before any helper that uses it.
     */
    private lateinit var dart: Dart

    private fun start(connect: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        glasses.answerSettings()
        dart = Dart.start()
        // Without a connection the raw SDK is left as it was at launch, for the test that expects
        // calls to fail.
        if (!connect) return
        dart.call("connectDevice", mapOf("deviceType" to 2, "authType" to 0, "mac" to glasses.address, "userId" to "u13",
            "sex" to true, "age" to 30, "height" to 170.0, "weight" to 60.0))
        assertTrue(dart.await { MyApplication.wearKit.connector.connectorState == ConnectorState.CONNECTED })
        // The channel's calls cast the raw SDK to SJUniWatch, so the connection must have swapped
        // it in.
        assertTrue(MyApplication.wearKit.rawSDK is SJUniWatch)
    }

    @After
    fun tearDown() {
        MyApplication.wearKit.release()
        RxBlePeripheral.clear()
        // addDecoder registers the decoder statically, so it is cleared here or it would stay for
        // later tests.
        ShadowMediaCodec.clearCodecs()
    }

    private fun reply(urn: String, vararg data: Int) {
        // Each Int is narrowed to one byte: reply("57A0", 1) makes the glasses answer [0x01] in
        // binary format.
        glasses.answers[urn] = DataFormat.FMT_BIN to ByteArray(data.size) { data[it].toByte() }
    }

    /**
     * Has the glasses answer urn with status 3, which these tests use as a refusal.
     */
    private fun refuse(urn: String) = glasses.status(urn, 3)

    /** Calls and waits a moment for a reply that may come from the device. */
    private fun answer(method: String, arguments: Any? = null, waitMs: Long = 2000): Dart.Reply =
        dart.call(method, arguments).also { reply -> dart.await(waitMs) { reply.answered } }

    /**
     * The data of the phone's last write under urn, or null if it wrote none; tests compare it to
     * the payload each call must send.
     */
    private fun sent(urn: String) = glasses.received.lastOrNull { String(it.urn) == urn }?.data

    /** The device pushes [value] under [urn] until the listener hears it (the streams subscribe on another thread). */
    private fun heard(events: List<Any?>, urn: String, value: Int): Any? {
        // Up to 20 pushes, each followed by a wait of at most 250 ms, give the listener about 5 s
        // before null is returned and the assertion fails.
        repeat(20) {
            glasses.answer(urn, DataFormat.FMT_BIN, byteArrayOf(value.toByte()))
            if (dart.await(250) { events.isNotEmpty() }) return events.first()
        }
        return null
    }

    /**
     * Ints take 4 little-endian bytes and Longs 8, in argument order: le(3, 2, 1, 0) is 16 bytes,
     * le(5_000_000_000L, 8_000_000_000L) is 16, and le(frame.size) is 4.
     */
    private fun le(vararg values: Number) = ByteBuffer.allocate(values.sumOf { if (it is Long) 8 else 4 })
        .order(ByteOrder.LITTLE_ENDIAN).apply { values.forEach { if (it is Long) putLong(it) else putInt(it.toInt()) } }.array()

    @Test
    fun mediaCounts() {
        start()
        glasses.answers["5712"] = DataFormat.FMT_BIN to le(3, 2, 1, 0)
        val counts = JSONObject(answer("getAIGlassCount").value as String)
        // The four ints must map in order to photoNum, videoNum, recordNum and musicNum; the
        // distinct values catch any swap.
        assertEquals(listOf(3, 2, 1, 0), listOf("photoNum", "videoNum", "recordNum", "musicNum").map { counts.getInt(it) })
    }

    @Test
    fun storage() {
        start()
        // Both values are above Int.MAX_VALUE, so they survive only if storage is read as 8-byte
        // longs.
        glasses.answers["5713"] = DataFormat.FMT_BIN to le(5_000_000_000L, 8_000_000_000L)
        val store = JSONObject(answer("getAIGlassStore").value as String)
        assertEquals(5_000_000_000L, store.getLong("remindMemory"))
        assertEquals(8_000_000_000L, store.getLong("totalMemoryInfo"))
    }

    @Test
    fun languageListAndSet() {
        start()
        glasses.answers["1040"] = DataFormat.FMT_BIN to byteArrayOf(2, 0) + NodeCodec.string("en") + NodeCodec.string("English") +
            byteArrayOf(1) + NodeCodec.string("de") + NodeCodec.string("Deutsch")
        val list = JSONArray(answer("getSupportLanList").value as String)
        // The answer lists en and then de; de must come back second and marked as the current
        // language.
        assertEquals("de", list.getJSONObject(1).getString("bcp"))
        assertTrue(list.getJSONObject(1).getBoolean("curr_lang"))

        glasses.status("1040", 0)
        // Status 0 lets the set succeed; the language arrives as a JSON string, and only its code
        // and name, each NodeCodec-encoded, may be sent, without curr_lang.
        val set = answer("setLanguage", mapOf("language" to """{"bcp":"en","name":"English","curr_lang":false}"""))
        assertEquals(true, set.value)
        assertArrayEquals(NodeCodec.string("en") + NodeCodec.string("English"), sent("1040"))
    }

    @Test
    fun deviceInfo() {
        start()
        glasses.answers["1001"] = DataFormat.FMT_BIN to listOf("id-7", "My glasses", "G1", "1.0", "SJ-G1", "AA:BB:CC:DD:EE:13", "", "w360h240")
            .map(NodeCodec::string).reduce(ByteArray::plus) + ByteArray(32) + NodeCodec.string("")
        val info = JSONObject(answer("requestDeviceInfo").value as String)
        // Eight strings, 32 bytes, then an empty string; "id-7", the first string, must land in
        // deviceId, and the second, third, fifth and sixth in deviceName, model, bluetoothName and
        // bluetoothAddress.
        assertEquals(listOf("My glasses", "G1", "SJ-G1", "AA:BB:CC:DD:EE:13", "id-7"),
            listOf("deviceName", "model", "bluetoothName", "bluetoothAddress", "deviceId").map { info.getString(it) })
    }

    @Test
    fun takePhoto() {
        start()
        // Listened to before the command, so its subscription is under way by the time heard
        // pushes states.
        val cameraStates = dart.listen("aiGlassCameraState")
        // The device takes the picture (result 0) and reports its camera state.
        reply("57B0", 0)
        assertEquals(true, answer("controlCamera").value)
        // The device's result 0 gives true; the take-photo command carries an empty payload, and
        // the state pushed under 57B1 reaches Flutter as the int 1.
        assertArrayEquals(ByteArray(0), sent("57B0"))
        assertEquals(1, heard(cameraStates, "57B1", 1))
    }

    @Test
    fun videoRecord() {
        start()
        val recordStates = dart.listen("aiGlassRecordState")
        reply("5780", 0)
        assertEquals(true, answer("controlRecord", mapOf("isOpen" to true)).value)
        // isOpen true is sent as the single byte 1, and the glasses' answer byte 1 to
        // getRecordState comes back as true.
        assertArrayEquals(byteArrayOf(1), sent("5780"))
        reply("57A0", 1)
        assertEquals(true, answer("getRecordState").value)
        assertEquals(2, heard(recordStates, "5790", 2))
    }

    @Test
    fun audio() {
        start()
        val audioStates = dart.listen("aiGlassAudioState")
        reply("5750", 0)
        assertEquals(true, answer("controlAudio", mapOf("isOpen" to false)).value)
        // isOpen false is sent as the byte 0; the stream delivers the byte pushed under 5760 as an
        // int.
        assertArrayEquals(byteArrayOf(0), sent("5750"))
        reply("5770", 1)
        assertEquals(true, answer("getAudioState").value)
        assertEquals(1, heard(audioStates, "5760", 1))
    }

    @Test
    fun livePreviewToAFlutterTexture() {
        // The phone's H.264 decoder, played here: it keeps what it is given.
        val decoded = Collections.synchronizedList(mutableListOf<ByteArray>())
        // Each input buffer is copied both into decoded and to the output, so the test sees
        // exactly which bytes reached the decoder; 4096 is the input and the output buffer size.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
            val bytes = ByteArray(input.remaining()).also { input.get(it) }
            decoded += bytes
            output.put(bytes)
        })
        // The decoder is registered before the program starts.
        start()
        val results = dart.listen("aiGlassPreviewResult")
        val previewStates = dart.listen("aiGlassPreviewState")
        reply("5720", 0)
        // startPreview answers at once with the id of a texture it registered on the engine's
        // renderer; the glasses' own result comes later on aiGlassPreviewResult.
        val id = dart.call("startPreview").value as Long
        val textures = dart.activity.flutterEngine!!.renderer
        assertNotNull(textures.getTexture(id))
        assertTrue(dart.await { results == listOf(true) })
        assertArrayEquals(byteArrayOf(1), sent("5720"))
        assertEquals(0, heard(previewStates, "5710", 0))

        val frame = byteArrayOf(0, 0, 0, 1, 0x65, 0x88.toByte(), 0x84.toByte(), 0x21)
        // The payload is the byte 80, the frame length as 4 little-endian bytes, then the frame,
        // 13 bytes for this 8-byte frame; the decoder must get the frame alone, with the 5-byte
        // header stripped.
        glasses.send(SJUniWatch.CMD_VIDEO_PREVIEW, 1, byteArrayOf(80) + le(frame.size) + frame)
        assertTrue(dart.await { decoded.any { it.contentEquals(frame) } })

        assertEquals(true, answer("stopPreview").value)
        assertArrayEquals(byteArrayOf(0), sent("5720"))
        // Stopping sends 0 under 5720 and must unregister the texture, which is awaited because it
        // does not happen within the call.
        assertTrue(dart.await { textures.getTexture(id) == null })

        // A new start feeds its renderer each frame once: the stopped preview's feed has ended.
        decoded.clear()
        dart.call("startPreview")
        glasses.send(SJUniWatch.CMD_VIDEO_PREVIEW, 1, byteArrayOf(80) + le(frame.size) + frame)
        assertTrue(dart.await { decoded.isNotEmpty() })
        // Waits 300 ms on a condition that never holds, so a feed still attached from the stopped
        // preview would have time to add a second copy.
        dart.await(300) { false }
        assertEquals(1, decoded.size)
    }

    // ---- the rules the jobs rest on

    @Test
    fun beforeShenJuGlassesAreConnectedTheCallsAndStreamsFail() {
        start(connect = false)
        // The earphone kit's SDK is the raw SDK at start: the hard cast fails and Flutter gets an error.
        assertEquals("error", answer("getAIGlassCount").errorCode)
        // The stream fails at once, and listen records the error as "error:error".
        assertEquals(listOf("error:error"), dart.listen("aiGlassRecordState"))
    }

    @Test
    fun aDevicesRefusalGivesZeroCountsOrAnError() {
        start()
        refuse("5712")
        val counts = JSONObject(answer("getAIGlassCount").value as String)
        // A refused count gives all zeros instead of an error, while the language list, store and
        // info calls answer with error codes of their own.
        assertEquals(0, counts.getInt("photoNum") + counts.getInt("videoNum") + counts.getInt("recordNum") + counts.getInt("musicNum"))
        refuse("1040")
        assertEquals("GET_LANGUAGE_LIST_FAILED", answer("getSupportLanList").errorCode)
        refuse("5713")
        // Both refusals are set before either call, since each URN keeps its own answer.
        refuse("1001")
        assertEquals("GET_STORE_FAILED", answer("getAIGlassStore").errorCode)
        assertEquals("DEVICE_INFO_FAILED", answer("requestDeviceInfo").errorCode)
    }

    @Test
    fun controlRecordWithoutIsOpenSendsNothingAndNoReply() {
        start()
        reply("5780", 1)
        // Without isOpen the channel sends nothing and never replies, so only 300 ms are spent
        // waiting for an answer that is not expected.
        assertFalse(answer("controlRecord", emptyMap<String, Any>(), 300).answered)
        assertEquals(null, sent("5780"))
    }

    @Test
    fun previewKeepsOneTextureUntilStoppedAndReportsARefusal() {
        start()
        val results = dart.listen("aiGlassPreviewResult")
        val textures = dart.activity.flutterEngine!!.renderer
        refuse("5720")
        val first = dart.call("startPreview").value as Long
        assertTrue(dart.await { results == listOf(false) })
        // A refused start keeps its texture: a second startPreview returns the same id, and only
        // stopPreview frees it, after which a new id and texture are made.
        assertEquals(first, dart.call("startPreview").value)
        dart.call("stopPreview")
        assertTrue(dart.await { textures.getTexture(first) == null })
        val next = dart.call("startPreview").value as Long
        assertTrue(next != first && textures.getTexture(next) != null)
    }
}
