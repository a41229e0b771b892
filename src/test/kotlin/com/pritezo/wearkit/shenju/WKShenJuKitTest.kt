/*
 * Robolectric tests of the abilities of a WKShenJuKit bound to a GattGlasses peripheral: alarms,
 * dial install and selection, reminders, heart-rate and sleep sync, weather, and the first use of
 * the kit off the main thread. setUp builds the kit with automatic time setting off, primes the
 * glasses with answerSettings, binds as user-7 and waits up to five seconds for CONNECTED, so each
 * test starts on a live link. A test sets the glasses' answers for the URNs it touches and calls
 * an ability. It then waits up to five seconds on that ability's test observer. Finally, it checks
 * the decoded result and the last node of that URN the glasses received.
 */
package com.pritezo.wearkit.shenju

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import com.base.sdk.entity.common.WmWeek
import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.RxBlePeripheral
import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.apis.model.WKAlarm
import com.pritezo.wearkit.apis.model.WKRemind
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.weather.WKWeatherDay
import com.pritezo.wearkit.apis.model.weather.WKWeatherHour
import com.pritezo.wearkit.apis.model.weather.WKWeatherToday
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleManager
import com.pritezo.wearkit.base.connector.AuthMode
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.model.data.HeartRateItem
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WKShenJuKitTest {
    private val app = RuntimeEnvironment.getApplication()
    private val glasses = GattGlasses("AA:BB:CC:DD:EE:03")
    private lateinit var kit: WKWearKit

    @Before
    fun setUp() {
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        kit = WKShenJuKit.Builder(app, ProcessLifecycleManager().apply { setForeground(true) }, RxBleClient.create(app))
            .setAutoSetTime(false)
            .build(lazy { error("no data share in these tests") }, BluetoothHelper.newInstance(app, "SJ#"))
        glasses.answerSettings()
        kit.connector.connect(WKDeviceType.SHEN_JU, glasses.address, AuthMode.BIND, null, "user-7")
        val deadline = System.currentTimeMillis() + 5000
        while (kit.connector.connectorState != ConnectorState.CONNECTED && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(ConnectorState.CONNECTED, kit.connector.connectorState)
    }

    @After
    fun tearDown() {
        kit.release()
        RxBlePeripheral.clear()
    }

    @Test
    fun alarmsGoToTheDeviceAndComeBackWithTheirDays() {
        glasses.status("2100", 0)
        // Id -1 is out of range; repeat 0b101 sets bits 0 and 2, which are sent as MONDAY and
        // WEDNESDAY.
        val alarm = WKAlarm(-1).apply { hour = 7; minute = 30; label = "up"; isEnabled = true; repeat = 0b101 }
        kit.alarmAbility.setAlarms(listOf(alarm)).test().awaitDone(5, TimeUnit.SECONDS).assertComplete()
        val sent = String(glasses.received.last { String(it.urn) == "2100" }.data)
        assertTrue(sent, sent.contains("\"alarmName\":\"up\"") && sent.contains("[\"MONDAY\",\"WEDNESDAY\"]"))
        // Ids out of range get the first free one.
        assertEquals(0, alarm.alarmId)
        glasses.json("2100", """[{"alarmName":"a","hour":6,"minute":5,"repeatOptions":["SUNDAY"],"isOn":true}]""")
        val read = kit.alarmAbility.requestAlarms().test().awaitDone(5, TimeUnit.SECONDS).values().single().single()
        // Read back, SUNDAY becomes 1 shl 6; with bit 0 for Monday, this puts Sunday at bit 6.
        assertEquals(listOf(6, 5, 1 shl 6, 1), listOf(read.hour, read.minute, read.repeat, if (read.isEnabled) 1 else 0))
    }

    @Test
    fun aDialIsInstalledWithItsCoverFirst() {
        // The cover is a JPEG start marker FF D8, two data bytes and an end marker FF D9.
        val cover = byteArrayOf(0xff.toByte(), 0xd8.toByte(), 1, 2, 0xff.toByte(), 0xd9.toByte())
        val body = ByteArray(4) + cover + ByteArray(2000)
        // The first four bytes hold the total size, little-endian: 4 + 6 + 2000 = 2010.
        ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).putInt(0, body.size)
        val dial = File(app.cacheDir, "d1.dial").apply { writeBytes(body) }
        val progress = kit.dialAbility.install("d1", dial).test().awaitDone(5, TimeUnit.SECONDS)
        progress.assertComplete()
        assertEquals(100, progress.values().last())
        // Type (cover 4, then dial 3), name, blocks, end, for each file.
        val starts = glasses.files.filter { it.cmdId.toInt() == 1 }.map { it.payload[0].toInt() }
        assertEquals(listOf(4, 3), starts)
        val blocks = glasses.files.filter { it.cmdId.toInt() == 3 }
        // Each block payload carries four bytes ahead of its data, so the cover sits at offset 4
        // of the first block.
        assertArrayEquals(cover, blocks.first().payload.copyOfRange(4, 4 + cover.size))
        // The cover in one block, the 2010-byte dial in two of 1024.
        assertEquals(3, blocks.size)
    }

    @Test
    fun aDialTheDeviceRefusesFailsTheSelection() {
        // Status 1 for 2502 is what select must turn into a WKOperationException.
        glasses.status("2502", 1)
        kit.dialAbility.select("d1").test().awaitDone(5, TimeUnit.SECONDS).assertError(WKOperationException::class.java)
    }

    @Test
    fun aRemindReadBackIsSavedWithItsInterval() {
        glasses.json("3102", """{"isEnabled":true,"timeRange":{"startHour":9,"startMinute":0,"endHour":18,"endMinute":0},
            "frequency":"EVERY_1_HOUR","noDisturbLunchBreak":{"isEnabled":false,"timeRange":{"startHour":12,"startMinute":0,"endHour":14,"endMinute":0}}}""")
        glasses.status("3103", 1)
        val read = kit.remindAbility.requestRemind(WKRemind.Type.Sedentary).test().awaitDone(5, TimeUnit.SECONDS).values().single().value!!
        // WKRemind intervals are minutes.
        assertEquals(60, read.interval)
        // The write of 3102 is answered with status 0, so the update completes.
        glasses.status("3102", 0)
        kit.remindAbility.addOrUpdateRemind(read).test().awaitDone(5, TimeUnit.SECONDS).assertComplete()
        val sent = String(glasses.received.last { String(it.urn) == "3102" }.data)
        assertTrue(sent, sent.contains("\"frequency\":\"EVERY_1_HOUR\""))
    }

    @Test
    fun heartRatesSyncInFiveMinuteSlotsWithoutEmptyOnes() {
        val start = 1_700_000_100_000L // 22:15 UTC, a slot's start
        // Readings at +60 s (70) and +120 s (75) share the first slot, and +400 s (0) and +420 s
        // (80) share the second. The reading at +3600 s lies past the 900-second range. This
        // leaves 70 at +300 s and 80 at +600 s.
        glasses.json("6500", """[{"timestamp":${start + 60_000},"rate":70},{"timestamp":${start + 120_000},"rate":75},
            {"timestamp":${start + 400_000},"rate":0},{"timestamp":${start + 420_000},"rate":80},
            {"timestamp":${start + 3_600_000},"rate":90}]""")
        val data = kit.deviceAbility.syncItem(3, start / 1000, start / 1000 + 900).test()
            .awaitDone(5, TimeUnit.SECONDS).values().single()
        // Each rate is stamped at the end of its slot; a slot keeps its first; 0 and later ones are left out.
        assertEquals(listOf(HeartRateItem(start / 1000 + 300, 70), HeartRateItem(start / 1000 + 600, 80)), data.data)
        // The last node in the 6 range that the sync sent was 6500.
        assertEquals("6500", String(glasses.received.last { String(it.urn).startsWith("6") }.urn))
    }

    @Test
    fun sleepSyncsFromTheGivenSecondsAndLeavesOutNightsAfterTheEnd() {
        val start = 1_700_000_100L
        fun night(seconds: Long) = """{"wmSleepSummary":{"dateStamp":${seconds * 1000},"bedTime":1380,"getUpTime":1860,
            "totalSleepMinutes":480,"deepSleepMinutes":0,"lightSleepMinutes":480,"awakeSleepMinutes":0,"remSleepMinutes":0,
            "sleepType":1},"wmSleepData":[]}"""
        // Two nights two days apart; the range is one day, so only the first is kept.
        glasses.json("6700", "[${night(start)},${night(start + 2 * 86400)}]")
        val data = kit.deviceAbility.syncItem(2, start, start + 86400).test()
            .awaitDone(5, TimeUnit.SECONDS).values().single()
        assertEquals(1, (data.data as List<*>).size)
        // The request starts in the year of the given start, not in 1970.
        val request = glasses.received.last { String(it.urn) == "6700" }.data
        val year = Calendar.getInstance().apply { timeInMillis = start * 1000 }[Calendar.YEAR]
        // The first two bytes of the request hold the year, little-endian; the expected year is
        // taken in the JVM's default time zone.
        assertEquals(year, ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN).short.toInt())
    }

    @Test
    fun weatherGoesWithTheHourAndWeekdayOfItsTimes() {
        glasses.status("2A00", 0)
        glasses.status("2A01", 0)
        val noon = 1_700_222_400L // a Friday, 12:00 UTC
        // Each hour goes with its own condition (3 is 12 on the watch), not today's (0 is 32).
        val hours = listOf(WKWeatherHour(noon + 3600, 3, 6), WKWeatherHour(noon + 7200, 3, 6))
        kit.weatherAbility.setWeather("c", WKWeatherToday(noon, 0, 1, 9, 5), listOf(WKWeatherDay(noon, 0, 1, 9)), hours)
            .test().awaitDone(5, TimeUnit.SECONDS).assertComplete()
        val time = Calendar.getInstance().apply { timeInMillis = noon * 1000 }
        val today = String(glasses.received.last { String(it.urn) == "2A00" }.data)
        // The hour is taken in the JVM's default time zone, so it need not be 12.
        assertTrue(today, today.contains("\"hour\":${time[Calendar.HOUR_OF_DAY]}"))
        assertEquals(listOf(32, 12), Regex("\"weatherCode\":(-?\\d+)").findAll(today).map { it.groupValues[1].toInt() }.toList())
        val week = String(glasses.received.last { String(it.urn) == "2A01" }.data)
        // DAY_OF_WEEK runs from 1 for Sunday, so it is shifted down by one to index WmWeek.
        assertTrue(week, week.contains("\"week\":\"${WmWeek.values()[time[Calendar.DAY_OF_WEEK] - 1]}\""))
    }

    @Test
    fun aFirstUseOffTheMainThreadDoesNotLockOutTheMainThread() {
        val fresh = WKShenJuKit.Builder(app, ProcessLifecycleManager(), RxBleClient.create(app))
            .build(lazy { error("no data share in these tests") }, BluetoothHelper.newInstance(app, "SJ#"))
        var background: Result<Any>? = null
        // runCatching keeps any failure, an interrupt included, so the assertion below reports it
        // instead of the thread dying.
        val thread = Thread { background = runCatching { fresh.connector } }.apply { start() }
        // The background caller now waits for the main thread to make the SDK.
        while (thread.state != Thread.State.WAITING && thread.isAlive) Thread.sleep(5)
        // Should the main thread be locked out, the background wait is ended so that the test fails.
        Thread { thread.join(3000); thread.interrupt() }.start()
        val onMain = fresh.connector
        // Idling the main looper runs the work posted there, which lets the background caller
        // finish.
        shadowOf(Looper.getMainLooper()).idle()
        thread.join()
        // A failed background call gives null here, which fails assertSame.
        assertSame(onMain, background!!.getOrNull())
        fresh.release()
    }
}
