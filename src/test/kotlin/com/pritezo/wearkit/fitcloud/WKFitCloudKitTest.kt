/*
 * Builds the watch kit through its builder under Robolectric and drives it against a PlayedWatch.
 * The PlayedWatch answers each request by cmd and key with scripted packets and keeps what the kit
 * wrote, which watch.next returns. connectedKit scripts the three answers the kit waits for while
 * connecting, builds the kit through newKit and polls until the connector reports CONNECTED. Each
 * test then calls one ability and checks either the model returned or the bytes the watch
 * received. newKit stores the kit in a field so tearDown releases it before the watch; the first
 * test builds its own kit and releases it in its finally block.
 */
package com.pritezo.wearkit.fitcloud

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import com.polidea.rxandroidble3.RxBleClient
import com.pritezo.fitcloud.sdk.PlayedWatch
import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import com.pritezo.wearkit.apis.internal.DataShareManager
import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.model.WKAlarm
import com.pritezo.wearkit.apis.model.WKBattery
import com.pritezo.wearkit.apis.model.config.WKActivityGoalConfig
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.special.WKScreenLock
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleManager
import com.pritezo.wearkit.base.connector.AuthMode
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.utils.BytesUtil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The FitCloud kit as the app builds it: connect through WearKit, then read the battery. */
@RunWith(RobolectricTestRunner::class)
class WKFitCloudKitTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The one watch the tests talk to; its address is what connect is given, and tearDown releases
     * it after the kit.
     */
    private val watch = PlayedWatch("C0:11:22:33:44:66")

    /**
     * Stays null until newKit runs, so tearDown releases nothing for a test that built its kit
     * another way.
     */
    private var kit: WKWearKit? = null

    @After
    fun tearDown() {
        kit?.release()
        watch.release()
    }

    private fun newKit(): WKWearKit {
        // The shadowed adapter is switched on and BLUETOOTH_CONNECT granted before building, so
        // the kit sees Bluetooth on and the permission held.
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Automatic language and time setting and the payment flag are off; the data share manager
        // is a lazy that throws if the kit ever reads it.
        return WKFitCloudKit.Builder(app, ProcessLifecycleManager().apply { setForeground(true) }, RxBleClient.create(app))
            .setAutoSetLanguage(false)
            .setAutoSetTime(false)
            .setSupportWeChatPay(false)
            .build(lazy<DataShareManager> { throw UnsupportedOperationException() }, BluetoothHelper.newInstance(app, "T#"))
            .also { kit = it }
    }

    /** A kit connected to the played watch, which has [features] and the device settings records [settings]. */
    private fun connectedKit(vararg features: Int, settings: ByteArray = ByteArray(0)): WKWearKit {
        // Device info holding just the given feature numbers, serialized to bytes; a null result
        // fails here through the !!.
        val info = FcDeviceInfo.deviceInfoWithFeatures(features).__getBytes()!!
        // The configs reply is a run of records, each a tag byte, a one-byte length and the data:
        // 0x11 for the device info, 0x12 for the settings. With no settings given, the second
        // record is just 0x12, 0x00. Each length is one byte, so each record must hold fewer than
        // 256 bytes.
        val configs = byteArrayOf(0x11, info.size.toByte()) + info + byteArrayOf(0x12, settings.size.toByte()) + settings
        // The answers the kit waits for while connecting: cmd 3 key 0x01 gets a single zero byte,
        // the config read gets the records above, and the goal read gets twelve zero bytes, three
        // zero values.
        watch.answer(3, 0x01) { listOf(FcProtocolPacket(3, 0x02, byteArrayOf(0))) }
        watch.answer(2, 0x30) { listOf(FcProtocolPacket(2, 0x31, configs)) }
        watch.answer(2, 0x99) { listOf(FcProtocolPacket(2, 0x9A.toByte(), ByteArray(12))) }
        val kit = newKit()
        // The connection is not awaited by this call, so the state is polled below.
        kit.connector.connect(WKDeviceType.FIT_CLOUD, watch.address, AuthMode.LOGIN, null, "user-1")
        // Polls every 20 ms for up to 10 s; the assertion after the loop turns a timeout into a
        // failure that shows the state reached.
        val deadline = System.currentTimeMillis() + 10000
        while (kit.connector.connectorState != ConnectorState.CONNECTED && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertEquals(ConnectorState.CONNECTED, kit.connector.connectorState)
        return kit
    }

    @Test
    fun theKitConnectsAndReportsTheBatteryAsAWearKitModel() {
        // Repeats the set-up of newKit and connectedKit inline, adding the battery and goal
        // answers before connecting.
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val deviceInfo = FcDeviceInfo.deviceInfoWithFeatures(intArrayOf()).__getBytes()!!
        watch.answer(3, 0x01) { listOf(FcProtocolPacket(3, 0x02, byteArrayOf(0))) }
        // Only the 0x11 record is sent here, with no features and no settings record.
        watch.answer(2, 0x30) { listOf(FcProtocolPacket(2, 0x31, byteArrayOf(0x11, deviceInfo.size.toByte()) + deviceInfo)) }
        // The kit reads the activity goal on connecting: 10000 steps, 8000 m, 400000 cal.
        val goal = BytesUtil.int2Bytes(10000, true) + BytesUtil.int2Bytes(8000, true) + BytesUtil.int2Bytes(400000, true)
        watch.answer(2, 0x99) { listOf(FcProtocolPacket(2, 0x9A.toByte(), goal)) }
        // The battery request at cmd 2 key 0xCB is answered as 0xCA; the kit must turn this
        // payload into WKBattery(false, 64).
        watch.answer(2, 0xCB) { listOf(FcProtocolPacket(2, 0xCA.toByte(), byteArrayOf(1, 0, 0, 1, 64))) }
        val kit = WKFitCloudKit.Builder(app, ProcessLifecycleManager().apply { setForeground(true) }, RxBleClient.create(app))
            .setAutoSetLanguage(false)
            .setAutoSetTime(false)
            .setSupportWeChatPay(false)
            .build(lazy<DataShareManager> { throw UnsupportedOperationException() }, BluetoothHelper.newInstance(app, "T#"))
        // This kit is not stored in the field, so it is released in finally, even when an
        // assertion fails.
        try {
            kit.connector.connect(WKDeviceType.FIT_CLOUD, watch.address, AuthMode.LOGIN, null, "user-1")
            val deadline = System.currentTimeMillis() + 10000
            while (kit.connector.connectorState != ConnectorState.CONNECTED && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
            }
            assertEquals(ConnectorState.CONNECTED, kit.connector.connectorState)

            // The five-second timeout turns a missing reply into a failure instead of a hang.
            assertEquals(WKBattery(false, 64), kit.batteryAbility.requestBattery().timeout(5, TimeUnit.SECONDS).blockingGet())
            // The steps come from the goal answered at 0x99 during connecting; no goal request is
            // made after it.
            assertEquals(10000, kit.activityAbility.getGoalConfig().steps)
        } finally {
            kit.release()
        }
    }

    @Test
    fun aScanThatIgnoresTheFilterFindsAWatchOfAnyMaker() {
        // Results are collected with toList, so the names come back only once the scan stream
        // completes; exactly one device, named FC-W1, must be found.
        val names = newKit().scanner.scan(WKDeviceType.FIT_CLOUD, 1, false, true).map { it.name }.toList().blockingGet()
        assertEquals(listOf("FC-W1"), names)
    }

    @Test
    fun eachScheduleGoesToTheWatchWithItsOwnId() {
        val kit = connectedKit(282)
        // The two alarms differ in id and hour, and setAlarms sends both in one request, which the
        // watch records under cmd 2 key 0x6A.
        val alarms = listOf(WKAlarm(0).apply { hour = 7 }, WKAlarm(1).apply { hour = 8 })
        kit.alarmAbility.setAlarms(alarms).timeout(5, TimeUnit.SECONDS).blockingAwait()
        // decodeSchedules reads every schedule back from that one request; their ids must come out
        // as 0 then 1, in that order.
        assertEquals(listOf(0, 1), ProtocolPacketCodec.decodeSchedules(watch.next(2, 0x6A)).map { it.id })
    }

    @Test
    fun aDistanceGoalIsKeptAsSet() {
        val kit = connectedKit()
        // The goal read on connecting (all zeros here) lands first, so it can't replace the one set.
        val deadline = System.currentTimeMillis() + 5000
        // Waits up to 5 s for the goal read on connecting to be applied, seen as steps reading 0;
        // only then is the new goal set.
        while (kit.activityAbility.getGoalConfig().steps != 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        kit.activityAbility.setGoalConfig(WKActivityGoalConfig(0, distance = 1.15)).timeout(5, TimeUnit.SECONDS).blockingAwait()
        // A delta of 0.0 demands the exact double back, so the distance must not be rounded or
        // converted on its way through the kit.
        assertEquals(1.15, kit.activityAbility.getGoalConfig().distance, 0.0)
    }

    @Test
    fun theScreenLockIsTurnedOffWithAnEmptyPassword() {
        // Feature flag 0x10 (record 39): six-digit passwords.
        val kit = connectedKit(280, settings = byteArrayOf(39, 0, 0x10))
        // The lock request at cmd 2 key 0x68 is answered with 0x69 and a zero byte, which lets
        // setScreenLock complete.
        watch.answer(2, 0x68) { listOf(FcProtocolPacket(2, 0x69, byteArrayOf(0))) }
        kit.lockAbility.setScreenLock(WKScreenLock(false, "")).timeout(5, TimeUnit.SECONDS).blockingAwait()
        // With the lock off and no password, the payload sent must be seven zero bytes.
        assertArrayEquals(ByteArray(7), watch.next(2, 0x68).keyData)
    }

    @Test
    fun thePrayerSwitchesOfAWatchWithoutThePrayerFeatureAreAnError() {
        val kit = connectedKit()
        val observer = kit.muslimAbility.requestPrayerSwitch().test()
        observer.await(5, TimeUnit.SECONDS)
        // connectedKit() gave the watch no features, so the request must end with
        // FcUnSupportFeatureException.
        observer.assertError(FcUnSupportFeatureException::class.java)
    }

    @Test
    fun eachSettingGoesToTheWatchWithItsValue() {
        // rawSDK is cast to FcSDK to reach its settings feature, which takes raw values instead of
        // WearKit models.
        val settings = (connectedKit().rawSDK as FcSDK).connector.settingsFeature()
        settings.setChargingLight(true).blockingAwait()
        settings.setChargingLight(false).blockingAwait()
        // Both switches go to cmd 2 key 0xF1 as one byte, true as 1 and false as 0; single() fails
        // on any other payload length.
        assertEquals(listOf<Byte>(1, 0), List(2) { watch.next(2, 0xF1).keyData!!.single() })
        settings.sendMessageCameraSwitch(true).blockingAwait()
        assertArrayEquals(byteArrayOf(1), watch.next(8, 0x08).keyData)
        // Lover action 6 of 3 bytes: the type, then 20:30 as 1230 minutes (0x04CE).
        settings.sendLoverRemindTime(3, 20, 30).blockingAwait()
        // The minutes go high byte first: 1230 = 4 × 256 + 206, so 0x04 then 0xCE.
        assertArrayEquals(byteArrayOf(6, 3, 3, 0x04, 0xCE.toByte()), watch.next(2, 0xE3).keyData)
    }

    @Test
    fun eachPermissionSetterSendsTheWholeStatus() {
        val settings = (connectedKit().rawSDK as FcSDK).connector.settingsFeature()
        settings.setSmsSendPermissionStatus(false).blockingAwait()
        settings.setLocationPermissionStatus(true).blockingAwait()
        settings.setNotificationPermissionStatus(false).blockingAwait()
        settings.setReadCallPermissionStatus(true).blockingAwait()
        // Each setter writes one request to cmd 2 key 0xE6, four in all, taken in the order they
        // were sent.
        val sent = List(4) { watch.next(2, 0xE6).keyData!! }
        // Pairs of (permission, 0x00 granted / 0xFF not): sms, location, notification, read call.
        assertEquals(listOf<Byte>(-1, 0, -1, 0), sent.mapIndexed { i, it -> it[2 * i + 1] })
        // The last message still carries every value set before it, so each setter sends the whole
        // status, not just its own pair.
        assertArrayEquals(byteArrayOf(0, -1, 1, 0, 2, -1, 3, 0), sent.last())
    }
}
