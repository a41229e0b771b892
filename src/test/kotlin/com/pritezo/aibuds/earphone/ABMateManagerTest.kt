/*
 * Tests ABMateManager against a played earphone: each request is checked as the frame the phone
 * writes, then answered, refused or followed by device notifications through the repository.
 * Earphone answers run synchronously, because EarphoneDevice idles the main looper after each one.
 * So every callback result, progress step or repository value can be asserted on the line after
 * the answer. The live and RTSP cases use Rx test observers and wait up to a second for the stream
 * to end.
 */
package com.pritezo.aibuds.earphone

import com.pritezo.wearkit.apis.exception.WKFileTransferException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ABMateManagerTest {
    /**
     * One repository is shared by the manager under test and the played device, so frames written
     * by one are seen by the other.
     */
    private val repository = ABMateDeviceRepository(RuntimeEnvironment.getApplication())
    private val manager = ABMateManager(repository)
    private val device = EarphoneDevice(repository)

    @Test
    fun equalizerGoesToTheEarphoneAndItsReportedSettingIsKept() {
        val results = ArrayList<Boolean>()
        // The second call below appends to the same results list, so the final assertion covers
        // both callbacks in order.
        val gains = byteArrayOf(3, 1, 0, -2, -4)
        manager.setEqualizer(2, gains) { results += it }
        // Changing the caller's array after the call must not change the frame already written,
        // which the next assertion checks.
        gains[0] = 9
        assertEquals(0x20, device.last().command)
        // The payload is the mode followed by the five gains.
        assertArrayEquals(byteArrayOf(2, 3, 1, 0, -2, -4), device.last().payload)
        device.answer(0x20, 0)

        // Device-info entries are encoded as type, length, value; the 0x06 value is read in pairs,
        // so 1,4,2,5 becomes {1=4, 2=5}.
        device.info(0x05 to byteArrayOf(2, 3, 1, 0, -2, -4), 0x06 to byteArrayOf(1, 4, 2, 5))
        assertEquals(2, repository.deviceEqSetting.value!!.mode.toInt())
        assertArrayEquals(byteArrayOf(3, 1, 0, -2, -4), repository.deviceEqSetting.value!!.gains)
        assertEquals(mapOf(1 to 4, 2 to 5), repository.deviceKeySettings.value)

        manager.setEarOperation(1, 6) { results += it }
        assertArrayEquals(byteArrayOf(1, 6), device.last().payload)
        // A TYPE_ERROR frame with code 3 makes the callback report false.
        device.refuse(0x22, 3)
        assertEquals(listOf(true, false), results)
    }

    @Test
    fun wordsAreSplitToTheDevicePacketSizeAndStopAtARefusal() {
        // The device announces its packet size of 20 before any word request, and the chunk size
        // below follows from it.
        device.notify(0x0F, 20, 0)
        val results = ArrayList<Boolean>()
        manager.sendWordRequest("abcdefghijklmnopqrst") { results += it }
        // The opening frame carries 1 and then the total byte length, 20.
        assertArrayEquals(byteArrayOf(1, 20, 0, 0, 0), device.last().payload)
        device.answer(0xC2, 0)
        for (chunk in listOf("abcdefgh", "ijklmnop", "qrst")) {
            // Each following frame is 2 plus up to eight bytes of text, so 20 characters go as 8,
            // 8 and 4.
            assertArrayEquals(byteArrayOf(2) + chunk.toByteArray(), device.last().payload)
            device.answer(0xC2, 0)
        }
        assertEquals(listOf(true), results)

        manager.sendWordRequest("你好") { results += it }
        // The length counts UTF-8 bytes: two Chinese characters are six bytes.
        assertArrayEquals(byteArrayOf(1, 6, 0, 0, 0), device.last().payload)
        device.answer(0xC2, 0)
        assertArrayEquals(byteArrayOf(2) + "你好".toByteArray(), device.last().payload)
        device.answer(0xC2, 0)

        manager.sendWordRequest("abcdefghijklmnopqrst") { results += it }
        // This answers only the opening frame, so the first chunk is the one refused below.
        device.answer(0xC2, 0)
        val sent = device.received.size
        // A response whose status is 1 stops the transfer: no further frame is written and the
        // callback gets false.
        device.answer(0xC2, 1)
        assertEquals(listOf(true, true, false), results)
        assertEquals(sent, device.received.size)
    }

    @Test
    fun firmwareGoesInBlocksWithProgressAndARefusalReachesTheErrorEvent() {
        // A 40-byte file with ascending byte values, so a block's first byte also shows where in
        // the file it came from.
        val file = File.createTempFile("earphone", ".fota").apply { writeBytes(ByteArray(40) { it.toByte() }) }
        val ota = ABMateOTAManager()
        val progress = ArrayList<Int>()
        val errors = ArrayList<Int>()
        ota.init(manager)
        ota.setProgressEvent { progress += it }
        ota.setOtaErrorEvent { errors += it }

        ota.startOta(file.path, "1.2")
        // The start frame carries the file size, 40, as four bytes, then the version text.
        assertArrayEquals(byteArrayOf(40, 0, 0, 0) + "1.2".toByteArray(), device.last().payload)
        device.answer(0x40, 0)
        var offset = 0
        while (device.last().command == 0x41) {
            val payload = device.last().payload
            assertEquals(offset, payload[0].toInt())
            // The first four payload bytes are block header, so the data length is size minus 4.
            offset += payload.size - 4
            device.answer(0x41, 0)
        }
        assertEquals(0x42, device.last().command)
        device.answer(0x42, 0)
        // The expected progress puts 99 after the last block and 100 only with the closing 0x42.
        assertEquals(listOf(40, 80, 99, 100), progress)

        ota.startOta(file.path, "1.2")
        device.answer(0x40, 0)
        // A block refused with status 5 reaches the error event with that same code.
        device.answer(0x41, 5)
        assertEquals(listOf(5), errors)
    }

    @Test
    fun liveStreamStatusAndImplLevelShareTheAnswer() {
        val live = manager.startLiveInternal().test()
        assertArrayEquals(ByteArray(0), device.last().payload)
        // Both calls use command 0xE8, and an answer with a nonzero status ends the live stream
        // with error code 10.
        device.answer(0xE8, 3, 2)
        live.awaitDone(1, TimeUnit.SECONDS)
        live.assertError { it is WKFileTransferException && it.errorCode == 10 }

        val rtsp = manager.startRtspInternal(60).test()
        // A 60 passed to startRtspInternal is written as these three bytes.
        assertArrayEquals(byteArrayOf(4, 10, 15), device.last().payload)
        device.answer(0xE8, 0)
        rtsp.awaitDone(1, TimeUnit.SECONDS)
        rtsp.assertComplete()
    }

    @Test
    fun aiFramesGoToTheirStreamAndThePayCertificationRefusalTurnsRecognitionOff() {
        val stream = repository.receiveStarBurstData().test()
        val ai = AICmdUtils.assembleAICmd(byteArrayOf(7, 8, 9))
        val power = com.galvozo.devicemanager.DeviceCommManager.frame(3, 0, 0x10, byteArrayOf(1, 3, 80, 70, 50))
        // The power frame is split across two reads, so the repository must keep the partial frame
        // until the rest arrives.
        repository.onReceiveData(ai + power.copyOfRange(0, 3))
        repository.onReceiveData(power.copyOfRange(3, power.size))
        // Runs the tasks posted to the main looper so that the stream and power values are
        // delivered.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        stream.awaitCount(1)
        assertArrayEquals(byteArrayOf(7, 8, 9), stream.values()[0])
        assertEquals(80, repository.devicePower.value!!.leftPower)

        // With offline speech on, the frame below makes the manager send 0x30 with payload 0 and
        // clear the flag.
        repository.offlineSpeechState = true
        repository.onReceiveData(byteArrayOf(0x55, 0xAA.toByte(), 0x02, 0, 1, 42))
        assertEquals(0x30, device.last().command)
        assertArrayEquals(byteArrayOf(0), device.last().payload)
        assertFalse(repository.offlineSpeechState)
    }
}
