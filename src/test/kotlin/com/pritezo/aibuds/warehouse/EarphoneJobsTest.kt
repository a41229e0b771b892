package com.pritezo.aibuds.warehouse

import com.pritezo.aibuds.MyApplication
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.special.FcBluetoothInfo
import com.pritezo.fitcloud.sdk.v2.model.special.FcEarphoneInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The earphones behind the watch's case: modes read, set and reported, finding, offline speech, their information. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class EarphoneJobsTest : WatchStart() {

    private fun ack(key: Int, value: Int) = listOf(FcProtocolPacket(8, key.toByte(), byteArrayOf(value.toByte())))

    /** Reads a mode with [get], sets it with [set], and takes the watch's own report on [events]. */
    private fun mode(events: String, get: String, set: String, argument: String, keys: IntArray) {
        val (read, write, report) = Triple(keys[0], keys[1], keys[2])
        watch.answer(8, read) { ack(read + 1, 2) }
        watch.answer(8, write) { ack(write + 1, if (it.keyData!![0] == 9.toByte()) 0 else 1) }
        connect()
        val reported = dart.listen(events)
        assertEquals(2, answer(dart.call(get)))
        assertEquals(true, answer(dart.call(set, mapOf(argument to 3))))
        assertEquals(3.toByte(), watch.next(8, write).keyData!![0])
        // A mode the watch refuses is an error "-1"; a missing one is sent as 0.
        assertEquals("-1", answerOf(dart.call(set, mapOf(argument to 9))).errorCode)
        assertEquals(true, answer(dart.call(set)))
        assertEquals(listOf<Byte>(9, 0), listOf(watch.next(8, write), watch.next(8, write)).map { it.keyData!![0] })
        watchSays(8, report, byteArrayOf(4))
        assertTrue("$reported", dart.await { reported.contains(4) })
    }

    // A reply that Flutter's codec refuses never reaches Dart.
    private fun answerOf(reply: com.pritezo.aibuds.Dart.Reply) = reply.also { assertTrue("no reply", dart.await { it.answered }) }
    private fun answer(reply: com.pritezo.aibuds.Dart.Reply): Any? = answerOf(reply).value

    @Test
    fun equalizer() = mode("eqCode", "requestEQCode", "setEQCode", "code", intArrayOf(83, 85, 87))

    @Test
    fun noiseReduction() = mode("noiseReductionMode", "requestNoiseReductionMode", "setNoiseReductionMode", "mode", intArrayOf(88, 90, 92))

    @Test
    fun lowDelay() = mode("lowDelayMode", "requestLowDelayMode", "setLowDelayMode", "mode", intArrayOf(93, 95, 97))

    @Test
    fun withoutTheWatchTheModesAnswerNotFcSdk() {
        val reply = dart.call("requestEQCode")
        assertEquals("-1" to "not fcSDK", reply.errorCode to reply.errorMessage)
        // The streams then tell -1 once.
        assertEquals(listOf<Any?>(-1), dart.listen("eqCode"))
    }

    @Test
    fun findsAnEarphoneFromTheCase() {
        watch.answer(8, 105) { ack(106, 1) }
        connect()
        val found = dart.listen("findEarphoneByCaseState")
        // isStart and isLeft default to true; the SDK takes them as left and right: both sides (0).
        assertEquals(true, answer(dart.call("findEarphoneByCase")))
        assertEquals(0.toByte(), watch.next(8, 105).keyData!![0])
        assertEquals(true, answer(dart.call("findEarphoneByCase", mapOf("isStart" to false, "isLeft" to true))))
        assertEquals(2.toByte(), watch.next(8, 105).keyData!![0])
        watchSays(8, 107, byteArrayOf(1))
        assertTrue("$found", dart.await { found.contains(1) })
    }

    @Test
    fun offlineSpeechSwitch() {
        connect()
        assertEquals(true, dart.call("setOfflineSpeechMode", mapOf("mode" to 1)).value)
        assertEquals(1.toByte(), watch.next(8, 0x8A).keyData!![0])
        assertEquals(true, dart.call("setOfflineSpeechMode", mapOf("mode" to 2)).value)
        assertEquals(0.toByte(), watch.next(8, 0x8A).keyData!![0])
    }

    @Test
    fun earphoneInformation() {
        watch.answer(8, 101) { listOf(FcProtocolPacket(8, 102, byteArrayOf(1, 4, 2))) }
        val name = "Buds".toByteArray()
        watch.answer(8, 0x8F) { listOf(FcProtocolPacket(8, 0x90.toByte(), byteArrayOf(0x0A, 0x0B, 0x0C, 1, 2, 3, name.size.toByte()) + name)) }
        watch.answer(8, 98) { listOf(FcProtocolPacket(8, 99, byteArrayOf(1, 1, 0, 1, (0x80 + 60).toByte(), 75))) }
        connect()
        val states = dart.listen("earphoneStateInfo")
        assertEquals("1.4.2", answer(dart.call("getEarphoneVersionInfo")))
        // The SDK's objects reach Dart as JSON, as the state stream tells them.
        val gson = com.google.gson.Gson()
        assertEquals(FcBluetoothInfo("Buds", "0A:0B:0C:01:02:03"), gson.fromJson(answer(dart.call("getEarphoneBluetoothInfo")) as String, FcBluetoothInfo::class.java))
        assertEquals(FcEarphoneInfo(true, true, false, true, true, false, 60, 75), gson.fromJson(answer(dart.call("getEarphoneStateInfo")) as String, FcEarphoneInfo::class.java))
        // The watch's report is told as JSON, encoded once more by the channel.
        watchSays(8, 100, byteArrayOf(0, 1, 1, 1, 20, (0x80 + 5).toByte()))
        assertTrue("$states", dart.await { states.isNotEmpty() })
        val state = JSONObject(gson.fromJson(states[0] as String, String::class.java))
        assertEquals(5, state.getInt("rightEarphoneBatteryLevel"))
        assertEquals(true, state.getBoolean("isRightEarphoneCharging"))
    }
}
