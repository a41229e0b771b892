/*
 * Connects FcSDK to a PlayedWatch and plays the watch's side of a speech chat. setUp enables the
 * shadow Bluetooth adapter and has the watch answer two handshake commands. It then builds the SDK
 * and connects, failing unless the connector reaches CONNECTED within 10 s. One test floods the
 * audio notify characteristic with Opus frames before the stop and waits for output.pcm. The other
 * points ServerSettings.PROPERTY at a MockWebServer, then reads the 2/0xD2 packets the phone sends
 * the watch and the answer or error handed to the app.
 */
package com.pritezo.fitcloud.sdk.v2.features.builtin.ai

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.provider.Settings
import android.util.Base64
import com.daltenix.tts.ServerSettings
import com.polidea.rxandroidble3.RxBleClient
import com.pritezo.fitcloud.sdk.PlayedWatch
import com.pritezo.fitcloud.sdk.internal.ability.spec.FcAiCallback
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.utils.AppFiles
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleManager
import com.pritezo.wearkit.base.connector.ConnectorState
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The watch's chat recording (2/0xD3 starts it, 2/0xD4 stops it) over the audio service of a played watch. */
@RunWith(RobolectricTestRunner::class)
class SpeechAigcFeatureTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var watch: PlayedWatch
    private lateinit var sdk: FcSDK

    @Before
    fun setUp() {
        // The shadow adapter is turned on and BLUETOOTH_CONNECT is granted before any connection
        // is attempted.
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // With notifySize 4096, every frame and every 4080-byte audio notification below (85 * 48)
        // goes out as a single notification, not in pieces of the default 20 bytes.
        watch = PlayedWatch("C0:11:22:33:44:77", notifySize = 4096)
        // Command 3/0x03 is answered with 3/0x04 carrying one zero byte. The answer goes out only
        // after the watch has acknowledged the phone's frame.
        watch.answer(3, 0x03) { listOf(FcProtocolPacket(3, 0x04, byteArrayOf(0))) }
        // The device info with no features is sent as bytes. The 2/0x30 reply carries 0x11, then
        // the info's length as a single byte, then the info itself.
        val deviceInfo = FcDeviceInfo.deviceInfoWithFeatures(intArrayOf()).__getBytes()!!
        watch.answer(2, 0x30) {
            listOf(FcProtocolPacket(2, 0x31, byteArrayOf(0x11, deviceInfo.size.toByte()) + deviceInfo))
        }
        // The lifecycle manager is put in the foreground before the SDK is built on it. The client
        // and helper are the ones that reach the shadow Bluetooth stack.
        sdk = FcSDK.Builder(app, ProcessLifecycleManager().apply { setForeground(true) })
            .setRxBleClient(RxBleClient.create(app))
            .setBluetoothHelper(BluetoothHelper.newInstance(app, "T#"))
            .build()
        // Connects to the watch's address, then polls every 20 ms for up to 10 s. If the state is
        // not yet CONNECTED, the assert fails the test before it runs.
        sdk.connector.connect(watch.address, "user-1", true, true, 30, 175f, 70.5f)
        val deadline = System.currentTimeMillis() + 10000
        while (sdk.connector.connectorState != ConnectorState.CONNECTED && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertEquals(ConnectorState.CONNECTED, sdk.connector.connectorState)
    }

    @After
    fun tearDown() {
        // The SDK is released first, then the watch. The watch disposes both write subscriptions
        // and unregisters its address, so the next test can register a fresh peripheral.
        sdk.release()
        watch.release()
    }

    @Test
    fun aChatStopWhileTheSpeechIsStillBeingDecodedKeepsTheRecording() {
        // The feature exists before the watch sends 2/0xD3, so the start has a handler when it
        // arrives.
        sdk.connector.newSpeechAigcFeature()
        watch.send(FcProtocolPacket(2, 0xD3.toByte()))
        // The phone turns the watch's audio on (0x01 on the audio service).
        assertArrayEquals(byteArrayOf(1), watch.opusWrites.poll(5, TimeUnit.SECONDS))
        // Speech in frames of 55 AA 01, a 2-byte length (80) and an 80-byte Opus packet of 40 ms
        // (two stereo 20 ms frames), 48 to a notification: more than the phone decodes meanwhile.
        val notification = ByteArray(85 * 48) { i ->
            when (val at = i % 85) {
                // Each 85-byte frame begins with 55 AA 01 (offsets 0 to 2).
                0 -> 0x55
                1 -> 0xAA.toByte()
                2 -> 1
                // Offsets 3 and 4 give the length high byte first: 0 and 80 make 80, which matches
                // the 80 bytes at offsets 5 to 84.
                3 -> 0
                4 -> 80
                // Offsets 5 and 6 open the Opus packet. The rest is filled with at * 37 + frame
                // index, so the 48 frames differ. For example, frame 1 at offset 7 gives 260,
                // which wraps to the byte 4.
                5 -> 0xFF.toByte()
                6 -> 2
                else -> (at * 37 + i / 85).toByte()
            }
        }
        // 400 notifications of 48 frames each make 19,200 frames of 40 ms, which is 768 s of
        // audio. They are sent back to back.
        repeat(400) { watch.notifyOpus(notification) }
        // The stop follows the last notification immediately, so it arrives while those frames are
        // still waiting to be decoded.
        watch.send(FcProtocolPacket(2, 0xD4.toByte()))

        // The test waits up to 5 s, polling every 20 ms, for the decoded recording to appear in
        // the log directory.
        val pcm = File(AppFiles.dirLog(app), "output.pcm")
        val deadline = System.currentTimeMillis() + 5000
        while (!pcm.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertTrue("the recording was written", pcm.exists())
    }

    /** A chat stop asks the cloud (a loopback stand-in) what was said, then for the answer. */
    @Test
    fun aChatStopHandsTheAnswerOnOrReportsThatThereIsNone() {
        // /audio2TextRaw takes one text from here per request. The first chat hears a question and
        // the second hears nothing; any later poll yields null.
        val spoken = LinkedBlockingQueue(listOf("What time is it", ""))
        val server = MockWebServer()
        // The server wraps JSON payloads as Base64 text with NO_WRAP, so no line breaks end up
        // inside the JSON string.
        fun encoded(json: JSONObject) = Base64.encodeToString(json.toString().toByteArray(), Base64.NO_WRAP)
        server.dispatcher = object : Dispatcher() {
            // Requests are routed by path with the query removed; unknown paths get "{}".
            // queryDevcie returns code 0 and the encoded keys. thirdReq returns a url back to this
            // server's /upstream, whose body carries the answer in choices[0].message.content.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(when (request.path!!.substringBefore('?')) {
                "/service/botwatch/api/queryDevcie" -> JSONObject().put("code", 0).put("data", encoded(JSONObject()
                    .put("overSeaAk", "ak1").put("oversea", 1).put("azureApiKey", "key1").put("azureArea", "area1"))).toString()
                "/audio2TextRaw" -> JSONObject().put("rows", JSONObject().put("DisplayText", spoken.poll())).toString()
                "/service/botwatch/api/thirdReq" -> JSONObject().put("data", encoded(JSONObject()
                    .put("url", server.url("/upstream").toString()).put("body", "{}"))).toString()
                "/upstream" -> """{"choices":[{"message":{"content":"Ten past nine"}}]}"""
                else -> "{}"
            })
        }
        server.start()
        // Setting the property to the server's root sends the SDK's cloud requests here. The
        // finally block clears it and shuts the server down, even when an assertion fails.
        System.setProperty(ServerSettings.PROPERTY, server.url("/").toString())
        try {
            // The device gets a fixed ANDROID_ID before initAi runs.
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev1")
            val ready = CountDownLatch(1)
            // The latch opens only when the init callback reports true. The last lambda is left
            // empty.
            val feature = sdk.connector.newSpeechAigcFeature().initAi(true, { if (it) ready.countDown() }) {}
            assertTrue(ready.await(5, TimeUnit.SECONDS))
            val answers = LinkedBlockingQueue<String>()
            val errors = LinkedBlockingQueue<FcAICommonErrorCode>()
            // Answers and error codes are collected on queues, so the test can wait for them with
            // poll timeouts.
            feature.setChatResult { answers.add(it) }
            feature.setAiCallback(object : FcAiCallback {
                override fun onError(errorCode: FcAICommonErrorCode, throwable: Throwable) {
                    errors.add(errorCode)
                }
            })
            // Every 2/0xD2 payload the phone sends ends in these two bytes.
            val cc = byteArrayOf(0xCC.toByte(), 0xCC.toByte())

            // Each 2/0xD2 payload is a type byte, a two-byte length and the text. "What time is
            // it" is 15 bytes, so the first payload begins 0, 0, 15.
            watch.send(FcProtocolPacket(2, 0xD4.toByte()))
            // The question goes to the watch as 0x00, the answer as 0x01; the app gets the answer.
            assertArrayEquals(byteArrayOf(0, 0, 15) + "What time is it".toByteArray() + cc, watch.next(2, 0xD2).keyData)
            // The answer "Ten past nine" is 13 bytes long, hence 1, 0, 13. The same text reaches
            // the app through setChatResult.
            assertArrayEquals(byteArrayOf(1, 0, 13) + "Ten past nine".toByteArray() + cc, watch.next(2, 0xD2).keyData)
            assertEquals("Ten past nine", answers.poll(5, TimeUnit.SECONDS))

            // Nothing was heard, so no answer can be asked for: the watch (0x03, an error) and the app hear so.
            watch.send(FcProtocolPacket(2, 0xD4.toByte()))
            // The empty transcript still goes out as type 0 with length 0. The error that follows
            // is type 3, carrying "text is empty", which is 13 bytes.
            assertArrayEquals(byteArrayOf(0, 0, 0) + cc, watch.next(2, 0xD2).keyData)
            assertArrayEquals(byteArrayOf(3, 0, 13) + "text is empty".toByteArray() + cc, watch.next(2, 0xD2).keyData)
            assertEquals(FcAICommonErrorCode.UNKNOWN, errors.poll(5, TimeUnit.SECONDS))
        } finally {
            // Runs whether or not the test passed, so no later test sends requests to a closed
            // server.
            System.clearProperty(ServerSettings.PROPERTY)
            server.shutdown()
        }
    }
}
