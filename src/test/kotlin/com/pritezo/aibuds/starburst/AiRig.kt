package com.pritezo.aibuds.starburst

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import com.obmetor.rsvad.verify.SDKLicenseManager
import com.pritezo.aibuds.Dart
import com.pritezo.aibuds.MyApplication
import com.pritezo.aikit.pritezo.PritezoChannelConfig
import com.pritezo.aikit.pritezo.PritezoCloudStandIn
import com.pritezo.aikit.pritezo.PritezoEnvironment
import com.pritezo.fitcloud.sdk.PlayedWatch
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.base.connector.AuthMode
import com.pritezo.wearkit.base.connector.ConnectorState
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Where the StarBurstChannel jobs run: the program started as Android starts it with Flutter's Dart
 * side ([dart]), the Pritezo cloud, the RSVad licence server (refusing) and the StarBurst SDK's time server (silent) on loopback, and a FitCloud watch played over the BLE stand-in
 * that supports speech AI and lets the phone's microphone serve its chats (features 589, 590). The
 * microphone is Robolectric's audio input, fed by [speak]; services the app starts are started as
 * Android starts them by [startServices].
 */
internal class AiRig {
    val app: Context = RuntimeEnvironment.getApplication()
    val cloud = PritezoCloudStandIn()
    val watch = PlayedWatch("C0:11:22:33:44:77")

    /** The RSVad licence server: its stand-in refuses every request. */
    private val licence = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(401).setBody("""{"code":401,"msg":"licence refused"}""")
        }
    }
    lateinit var dart: Dart
    private val services = ArrayList<ServiceController<*>>()

    /** Starts the program, connects the watch and lets the server name [provider]. */
    fun start(provider: String = "pritezo"): Dart {
        launch()
        connect(provider)
        return dart
    }

    /** Starts the program as Android does, with no device yet. */
    fun launch(): Dart {
        org.robolectric.shadows.ShadowLog.stream = System.out
        System.setProperty("pritezo.server", cloud.start())
        licence.start()
        System.setProperty("rsvad.license.server", licence.url("/").toString().removeSuffix("/"))
        // The StarBurst SDK's clock sync asks this machine (no NTP server answers there).
        System.setProperty("starburst.ntp.server", "127.0.0.1:9")
        PritezoChannelConfig.setEnvironment(PritezoEnvironment.TEST)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO)
        val deviceInfo = FcDeviceInfo.deviceInfoWithFeatures(intArrayOf(589, 590)).__getBytes()!!
        watch.answer(3, 0x01) { listOf(FcProtocolPacket(3, 0x02, byteArrayOf(0))) }
        // The exercise goal (asked after the connection), which the watch's later commands wait behind.
        watch.answer(2, 0x99) { listOf(FcProtocolPacket(2, 0x9A.toByte(), ByteArray(12))) }
        watch.answer(2, 0x30) { listOf(FcProtocolPacket(2, 0x31, byteArrayOf(0x11, deviceInfo.size.toByte()) + deviceInfo)) }
        speak()
        dart = Dart.start()
        return dart
    }

    /** Connects the watch and lets the server name [provider] for it. */
    fun connect(provider: String) {
        // As Flutter's connectDevice does through DeviceManager, which keeps the WearKit of the
        // first program started in this JVM (a Kotlin object), so the watch is connected here.
        MyApplication.wearKit.connector.connect(WKDeviceType.FIT_CLOUD, watch.address, AuthMode.LOGIN, null, "u1", true, 30, 170f, 60f)
        assertTrue("watch connected", dart.await(10_000) { MyApplication.wearKit.connector.connectorState == ConnectorState.CONNECTED })
        // DeviceManager subscribes to the watch's sessions and messages on the connection, the messages last.
        if (following) assertTrue("sessions followed", dart.await { com.pritezo.aibuds.DeviceManager.speechMessageDisposable != null })
        assertTrue("kit chosen", dart.await { MyApplication.aiKitManager.aiKit != null })
        dart.call("updateAIProvider", mapOf("provider" to provider, "macAddress" to watch.address))
    }

    /**
     * Lets DeviceManager follow this program's watch SDK, as its start does for the first FcSDK it
     * sees (DeviceManager is a Kotlin object, wired to the SDK of the first program started in this
     * JVM). Called before [connect].
     */
    fun followWatchSessions() {
        val wiring = com.pritezo.aibuds.DeviceManager::class.java.getDeclaredField("disposable").apply { isAccessible = true }
        (wiring.get(com.pritezo.aibuds.DeviceManager) as io.reactivex.rxjava3.disposables.Disposable?)?.dispose()
        MyApplication.wearKit.observeRawSDK().filter { it is com.pritezo.fitcloud.sdk.v2.FcSDK }.firstOrError().observeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .subscribe { sdk -> com.pritezo.aibuds.DeviceManager.initFcSDK(sdk as com.pritezo.fitcloud.sdk.v2.FcSDK) }
        com.pritezo.aibuds.DeviceManager.speechMessageDisposable = null
        following = true
    }

    private var following = false

    /**
     * The watch opens a speech session of [scene] (0 chat, 1 record) with its audio from [source]
     * (1 Bluetooth SCO) on its state channel (8/110); it echoes each state the phone sets (8/111).
     */
    fun watchOpensSession(scene: Int, source: Int = 1) {
        watch.answer(8, 111) { listOf(FcProtocolPacket(8, 112, it.keyData)) }
        watch.send(FcProtocolPacket(8, 110, byteArrayOf(source.toByte(), scene.toByte(), 0)))
    }

    /** Android reports the Bluetooth SCO audio link to the watch as connected, once the app listens. */
    fun scoConnected() {
        val action = android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED
        assertTrue(dart.await { shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.any { it.intentFilter.hasAction(action) } })
        app.sendBroadcast(android.content.Intent(android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            .putExtra(android.media.AudioManager.EXTRA_SCO_AUDIO_STATE, android.media.AudioManager.SCO_AUDIO_STATE_CONNECTED))
    }

    /** Sets the project as Flutter does and waits until the kit is authorized. */
    fun setProject(): Dart.Reply {
        val reply = dart.call("setProjectId", mapOf("projectId" to "p1", "customPrompt" to "be brief", "startupId" to "s1"))
        assertTrue("authorized", dart.await { reply.answered && MyApplication.aiKitManager.authState == 3 })
        return reply
    }

    /** Values that the Flutter side keeps in its preferences. */
    fun flutterPreferences(vararg values: Pair<String, Boolean>) {
        val editor = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        values.forEach { (key, value) -> editor.putBoolean(key, value) }
        editor.commit()
    }

    /** Android starts the services the app asked for (the AI foreground service). */
    fun startServices() {
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<android.app.Service>
            services += Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
        dart.idle()
    }

    /** The phone's microphone hears [parts] one after another at four times their pace, then silence. */
    fun speak(vararg parts: ByteArray) {
        val sound = parts.fold(ByteArray(0)) { a, b -> a + b }
        var offset = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInBytes / 128L)
                synchronized(this) {
                    for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = if (offset + i < sound.size) sound[offset + i] else 0
                    offset += sizeInBytes
                }
                return sizeInBytes
            }
        })
    }

    fun release() {
        // A refused licence request still under way would turn the next RSVad user away.
        if (::dart.isInitialized) dart.await { !SDKLicenseManager.getInstance(app).activating }
        // The kit is let go as a disconnect lets it go: the StarBurst SDK's state outlives this program in the JVM.
        MyApplication.aiKitManager.aiKit?.release()
        PritezoChannelConfig.transcribeDiarization = false
        services.forEach { it.destroy() }
        ShadowAudioRecord.clearSource()
        watch.release()
        cloud.stop()
        licence.shutdown()
        System.clearProperty("rsvad.license.server")
        System.clearProperty("starburst.ntp.server")
    }

    companion object {
        /** Silence long enough for the cloud to end a stretch of speech. */
        val PAUSE = ByteArray(320 * PritezoCloudStandIn.BYTES_PER_MS)
    }
}
