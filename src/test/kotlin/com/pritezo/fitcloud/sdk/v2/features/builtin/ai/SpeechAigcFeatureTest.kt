package com.pritezo.fitcloud.sdk.v2.features.builtin.ai

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import com.polidea.rxandroidble3.RxBleClient
import com.pritezo.fitcloud.sdk.PlayedWatch
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.utils.AppFiles
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleManager
import com.pritezo.wearkit.base.connector.ConnectorState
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
import java.util.concurrent.TimeUnit

/** The watch's chat recording (2/0xD3 starts it, 2/0xD4 stops it) over the audio service of a played watch. */
@RunWith(RobolectricTestRunner::class)
class SpeechAigcFeatureTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var watch: PlayedWatch
    private lateinit var sdk: FcSDK

    @Before
    fun setUp() {
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        watch = PlayedWatch("C0:11:22:33:44:77", notifySize = 4096)
        watch.answer(3, 0x03) { listOf(FcProtocolPacket(3, 0x04, byteArrayOf(0))) }
        val deviceInfo = FcDeviceInfo.deviceInfoWithFeatures(intArrayOf()).__getBytes()!!
        watch.answer(2, 0x30) {
            listOf(FcProtocolPacket(2, 0x31, byteArrayOf(0x11, deviceInfo.size.toByte()) + deviceInfo))
        }
        sdk = FcSDK.Builder(app, ProcessLifecycleManager().apply { setForeground(true) })
            .setRxBleClient(RxBleClient.create(app))
            .setBluetoothHelper(BluetoothHelper.newInstance(app, "T#"))
            .build()
        sdk.connector.connect(watch.address, "user-1", true, true, 30, 175f, 70.5f)
        val deadline = System.currentTimeMillis() + 10000
        while (sdk.connector.connectorState != ConnectorState.CONNECTED && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertEquals(ConnectorState.CONNECTED, sdk.connector.connectorState)
    }

    @After
    fun tearDown() {
        sdk.release()
        watch.release()
    }

    @Test
    fun aChatStopWhileTheSpeechIsStillBeingDecodedKeepsTheRecording() {
        sdk.connector.newSpeechAigcFeature()
        watch.send(FcProtocolPacket(2, 0xD3.toByte()))
        // The phone turns the watch's audio on (0x01 on the audio service).
        assertArrayEquals(byteArrayOf(1), watch.opusWrites.poll(5, TimeUnit.SECONDS))
        // Speech in frames of 55 AA 01, a 2-byte length (80) and an 80-byte Opus packet of 40 ms
        // (two stereo 20 ms frames), 48 to a notification: more than the phone decodes meanwhile.
        val notification = ByteArray(85 * 48) { i ->
            when (val at = i % 85) {
                0 -> 0x55
                1 -> 0xAA.toByte()
                2 -> 1
                3 -> 0
                4 -> 80
                5 -> 0xFF.toByte()
                6 -> 2
                else -> (at * 37 + i / 85).toByte()
            }
        }
        repeat(400) { watch.notifyOpus(notification) }
        watch.send(FcProtocolPacket(2, 0xD4.toByte()))

        val pcm = File(AppFiles.dirLog(app), "output.pcm")
        val deadline = System.currentTimeMillis() + 5000
        while (!pcm.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertTrue("the recording was written", pcm.exists())
    }
}
