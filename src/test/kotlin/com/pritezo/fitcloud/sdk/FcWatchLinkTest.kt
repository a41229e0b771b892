/*
 * Builds an FcSDK over Robolectric's Bluetooth adapter and a PlayedWatch that answers the bind
 * (3/0x03 with 3/0x04) and the config read (2/0x30 with item 0x11 holding a device info with no
 * features). connect() starts the connector and polls until CONNECTED. The tests then check what
 * the watch received through watch.next, battery replies and malformed ones, recovery after a
 * timed-out request driven by a TestScheduler, that an acknowledgement does not break up a frame
 * being written in pieces, and that Wi-Fi passwords differ between connections. tearDown resets
 * RxJava's plugins first, so no replaced scheduler reaches the SDK's release or the next test.
 */
package com.pritezo.fitcloud.sdk

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import com.polidea.rxandroidble3.RxBleClient
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.ability.file.retriever.WifiBleRetriever
import com.pritezo.fitcloud.sdk.internal.ability.file.wifi.FcWifiStationConnector
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.FcBatteryStatus
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleManager
import com.pritezo.wearkit.base.connector.ConnectorState
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.management.ManagementFactory
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread

/**
 * The SDK connects to a watch the test plays, binds, reads the watch's configuration and then asks
 * for the battery: the frames, the pieces, the acknowledgements and the replies all go through the
 * SDK's own protocol queue.
 */
@RunWith(RobolectricTestRunner::class)
class FcWatchLinkTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * With 48 characters, the bind frame far exceeds one 20-byte write, so it is sent in pieces.
     */
    private val userId = "user-0001-with-a-name-long-enough-to-need-pieces"
    private lateinit var watch: PlayedWatch
    private lateinit var sdk: FcSDK

    @Before
    fun setUp() {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        watch = PlayedWatch("C0:11:22:33:44:55")
        watch.answer(3, 0x03) { listOf(FcProtocolPacket(3, 0x04, byteArrayOf(0))) }
        val deviceInfo = FcDeviceInfo.deviceInfoWithFeatures(intArrayOf()).__getBytes()!!
        watch.answer(2, 0x30) {
            listOf(FcProtocolPacket(2, 0x31, byteArrayOf(0x11, deviceInfo.size.toByte()) + deviceInfo))
        }
        // The lifecycle manager is set to the foreground before the SDK is built with it.
        sdk = FcSDK.Builder(app, ProcessLifecycleManager().apply { setForeground(true) })
            .setRxBleClient(RxBleClient.create(app))
            .setBluetoothHelper(BluetoothHelper.newInstance(app, "T#"))
            .build()
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        sdk.release()
        watch.release()
    }

    private fun connect() {
        // These values come back in the user info checked below: sex true as 1, age 30, height 175
        // as 0 and 175, weight 70.5 kg as 705 = 0x02C1, so 2 and 193.
        sdk.connector.connect(watch.address, userId, true, true, 30, 175f, 70.5f)
        val deadline = System.currentTimeMillis() + 10000
        // Polls every 20 ms for up to 10 s; the assertion after it reports a connector that never
        // reached CONNECTED.
        while (sdk.connector.connectorState != ConnectorState.CONNECTED && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertEquals(ConnectorState.CONNECTED, sdk.connector.connectorState)
    }

    @Test
    fun bindsThenTheBatteryRequestIsAnsweredAsAModel() {
        // Registered before connecting so the reply is ready; these five bytes must give the model
        // below: charging, one battery, 87 percent.
        watch.answer(2, 0xCB) { listOf(FcProtocolPacket(2, 0xCA.toByte(), byteArrayOf(1, 0, 1, 1, 87))) }
        connect()

        val bind = watch.next(3, 0x03)
        assertTrue(String(bind.keyData!!, Charsets.UTF_8).contains(userId))
        // The user info as the watch takes it: sex, age, height (cm) and weight (tenths of kg).
        assertEquals(listOf<Byte>(1, 30, 0, 175.toByte(), 2, 193.toByte()), watch.next(3, 0x05).keyData!!.toList())

        val battery = sdk.batteryAbility.requestBattery().timeout(5, TimeUnit.SECONDS).blockingGet()
        assertEquals(FcBatteryStatus(isCharging = true, batteryCount = 1, percentage = 87), battery)
        // Every write kept to the link's size (the stand-in's MTU of 23 less 3).
        assertTrue(synchronized(watch.writes) { watch.writes.all { it.size <= 20 } })
        assertTrue(watch.writes.size > watch.received.size)
    }

    @Test
    fun theAcknowledgementOfAMessageIsNotWrittenBetweenThePiecesOfAFrame() {
        // The bind frame's first piece is held at the watch while the watch sends a message.
        val held = CountDownLatch(1)
        val go = CountDownLatch(1)
        lateinit var writer: Thread
        // Matches the bind frame's first piece: byte 8 is the group (3) and byte 10 the key (3),
        // after the 8-byte frame header. The subscriber records the writing thread and blocks it
        // on go for up to 10 s.
        watch.peripheral.writes().filter { it.value.size > 10 && it.value[8] == 3.toByte() && it.value[10] == 3.toByte() }.take(1)
            .subscribe { writer = Thread.currentThread(); held.countDown(); go.await(10, TimeUnit.SECONDS) }
        sdk.connector.connect(watch.address, userId, true, true, 30, 175f, 70.5f)
        assertTrue(held.await(5, TimeUnit.SECONDS))
        // The message's acknowledgement is written on a thread of the test's.
        val test = Thread.currentThread()
        val ackers = LinkedBlockingQueue<Thread>()
        // Only work scheduled from the test thread, as the acknowledgement of watch.send is, runs
        // on a new thread queued in ackers; other io work keeps the real scheduler.
        RxJavaPlugins.setIoSchedulerHandler { io -> if (Thread.currentThread() === test) Schedulers.from { ackers.add(thread(block = it::run)) } else io }
        watch.send(FcProtocolPacket(2, 0x7F))
        // Once it is written, or waits for the bind frame's writer, the rest of the frame goes.
        val acker = ackers.poll(5, TimeUnit.SECONDS)!!
        val threads = ManagementFactory.getThreadMXBean()
        // Spins until the acknowledging thread has finished or is blocked on a lock owned by the
        // bind frame's writer, and only then lets the writer go on.
        while (acker.isAlive && threads.getThreadInfo(acker.id)?.lockOwnerId != writer.id) Thread.yield()
        go.countDown()
        // The bind frame still arrives whole with the user id, so the acknowledgement was not
        // written between its pieces.
        assertTrue(String(watch.next(3, 0x03).keyData!!, Charsets.UTF_8).contains(userId))
    }

    @Test
    fun aShortReplyReachesTheCallerAsAFormatError() {
        // Only two bytes where the battery request above reads five, so parsing the reply fails.
        watch.answer(2, 0xCB) { listOf(FcProtocolPacket(2, 0xCA.toByte(), byteArrayOf(1, 0))) }
        connect()

        sdk.batteryAbility.requestBattery().timeout(5, TimeUnit.SECONDS).test().await()
            .assertError(FcFormatException::class.java)
    }

    @Test
    fun anUnansweredRequestTimesOutAndTheLinkGoesOn() {
        connect()
        val clock = TestScheduler()
        // Set after connecting, so only the battery request's timeout runs on the virtual clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val observer = sdk.batteryAbility.requestBattery().test()
        // Waits until the watch has seen the request, which has no answer registered.
        watch.next(2, 0xCB)
        // 16 s of virtual time fires the request's timeout at once, without real waiting.
        clock.advanceTimeBy(16, TimeUnit.SECONDS)
        observer.await(5, TimeUnit.SECONDS)
        observer.assertError(TimeoutException::class.java)
        // Restores the real schedulers, so the 5 s timeout below runs on real time.
        RxJavaPlugins.reset()

        // The queue was released: the next request is sent and answered.
        watch.answer(2, 0xCB) { listOf(FcProtocolPacket(2, 0xCA.toByte(), byteArrayOf(1, 0, 0, 1, 40))) }
        val battery = sdk.batteryAbility.requestBattery().timeout(5, TimeUnit.SECONDS).blockingGet()
        assertEquals(40, battery.percentage)
    }

    @Test
    fun eachStationModeConnectionGivesTheWatchANewHotspotPassword() {
        connect()
        val connector = sdk.connector as FcConnectorImpl
        // The Wi-Fi config (8/0xA7): mode, SSID length, SSID, password length, password, security.
        fun sentPassword(): String {
            // Empty handlers ignore the result; the connection is disposed once the config is
            // read, so each call sends its own config.
            val connection = FcWifiStationConnector(connector, WifiBleRetriever(connector)).establishConnection().subscribe({}, {})
            val config = watch.next(8, 0xA7).keyData!!
            connection.dispose()
            // The password length sits after the SSID at 2 + ssidLength and the password starts
            // one byte later; e.g. a 4-byte SSID puts the length at 6 and the password from 7.
            val ssidLength = config[1].toInt()
            return String(config, 3 + ssidLength, config[2 + ssidLength].toInt(), Charsets.UTF_8)
        }
        assertNotEquals(sentPassword(), sentPassword())
    }
}
