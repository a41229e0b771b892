/*
 * Checks that DataShareManager from DataStore gives back saved records by device token, a type
 * number and a time range. Each test saves through a Completable and reads back through a Single,
 * both blocking. Source fixes the device type and address, so only its token sets rows apart. The
 * store is released after each test.
 */
package com.pritezo.wearkit.core

import com.pritezo.wearkit.apis.internal.DataShareManager
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.data.WKSleepAlgorithm
import com.pritezo.wearkit.apis.model.data.WKSleepItem
import com.pritezo.wearkit.apis.model.data.WKSportItem
import com.pritezo.wearkit.apis.model.data.WKSportRecord
import com.pritezo.wearkit.apis.model.data.WKSyncSource
import com.pritezo.wearkit.base.model.data.FloatMaxMinAvg
import com.pritezo.wearkit.base.model.data.HeartRateDuration
import com.pritezo.wearkit.base.model.data.HeartRateItem
import com.pritezo.wearkit.base.model.data.IntMaxMinAvg
import com.pritezo.wearkit.base.model.data.PressureItem
import com.pritezo.wearkit.base.model.data.TemperatureItem
import com.pritezo.wearkit.core.data.DataStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The store of synced data (Room) that the kits share: what is saved comes back by range. */
@RunWith(RobolectricTestRunner::class)
class DataShareStoreTest {

    private val store: DataShareManager = DataStore(RuntimeEnvironment.getApplication()).value

    /**
     * Only the token varies between sources, so the token alone sets rows apart.
     */
    private class Source(override val deviceToken: String) : WKSyncSource {
        override val deviceType = WKDeviceType.FIT_CLOUD
        override val deviceAddress = "AA:BB:CC:DD:EE:01"
    }

    private val source = Source("token-1")

    @After
    fun tearDown() = store.release()

    @Test
    fun readingsComeBackByRangeTypeAndToken() {
        // Three readings of type 3 are saved at seconds 100, 200 and 300.
        store.saveHeartRate(source, 3, listOf(HeartRateItem(100, 70), HeartRateItem(200, 80), HeartRateItem(300, 90))).blockingAwait()
        // Another device token's rows stay apart.
        store.saveHeartRate(Source("token-2"), 3, listOf(HeartRateItem(250, 60))).blockingAwait()

        // The range 150 to 300 keeps 200 and 300, so the upper end counts as inside. The 250 saved
        // under token-2 is left out.
        val items = store.getHeartRate(source, 3, 150, 300).blockingGet()
        assertEquals(listOf(200L, 300L), items.map { it.timestampSeconds })
        assertEquals(listOf(80, 90), items.map { it.heartRate })
        // A type with no saved rows gives an empty list, not an error.
        assertEquals(emptyList<HeartRateItem>(), store.getHeartRate(source, 5, 0, 1000).blockingGet())
    }

    @Test
    fun scaledReadingsKeepTheirValues() {
        store.saveTemperature(source, 17, listOf(TemperatureItem(100, 36.5f, 33.2f))).blockingAwait()
        store.savePressure(source, 7, listOf(PressureItem(100, 42))).blockingAwait()

        val temperature = store.getTemperature(source, 17, 0, 1000).blockingGet().single()
        // The floats are compared within 0.001.
        assertEquals(36.5f, temperature.bodyTemperature, 0.001f)
        assertEquals(33.2f, temperature.skinTemperature, 0.001f)
        assertEquals(42, store.getPressure(source, 7, 0, 1000).blockingGet().single().pressure)
    }

    @Test
    fun sleepComesBackForEachDayWithSleepItems() {
        val day = 1_700_006_400L
        // Both items lie in the hour before day and carry day in their last argument.
        store.saveSleep(source, 2, listOf(WKSleepItem(day - 3600, 1, 1800, day), WKSleepItem(day - 1800, 2, 3600, day))).blockingAwait()

        // The range spans one day of seconds from day, and one daily entry comes back holding both
        // raw items.
        val daily = store.getSleepDaily(source, 2, day, day + 86399, WKSleepAlgorithm.SHENJU_DEFAULT).blockingGet()
        assertEquals(listOf(day), daily.map { it.timestamp })
        assertEquals(2, daily.single().rawItems!!.size)
    }

    @Test
    fun sportRecordsComeBackWithTheirDetails() {
        // The record starts at 1000 and ends at 1600, and it carries two items and an extra JSON
        // string.
        val record = WKSportRecord(
            1000, 1, 1600, 600, 1500.0, 80.5, 1800,
            HeartRateDuration(60, 120, 300, 100, 20), IntMaxMinAvg(150, 90, 120),
            IntMaxMinAvg(170, 150, 160), IntMaxMinAvg(400, 300, 350), FloatMaxMinAvg(),
            listOf(WKSportItem(1000, 300, 700.0, 40.0, 900), WKSportItem(1300, 300, 800.0, 40.5, 900)),
            rawExtra = "{\"count\":3}",
        )
        store.saveSport(source, 8, listOf(record), false).blockingAwait()

        // The range 1500 to 2000 still returns the record, although it starts at 1000, because its
        // end at 1600 lies inside.
        val back = store.getSport(source, 8, 1500, 2000).blockingGet().single()
        assertEquals(1600L, back.endTimestampSeconds)
        assertEquals(HeartRateDuration(60, 120, 300, 100, 20), back.heartRateDuration)
        assertEquals(IntMaxMinAvg(150, 90, 120), back.heartRate)
        // No speed was stored, so it is worked out from the pace.
        assertEquals(IntMaxMinAvg.pace2Speed(IntMaxMinAvg(400, 300, 350)), back.speed)
        assertEquals(record.items, back.items)
        assertEquals("{\"count\":3}", back.extraJson)
        // The summary is keyed by the record's start time.
        assertEquals(listOf(1000L), store.getSportSummary(source, 8, 0, 2000).blockingGet().map { it.timestampSeconds })
    }
}
