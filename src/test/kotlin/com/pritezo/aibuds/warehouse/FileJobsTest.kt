/*
 * Tests sending files to the watch: a dial, firmware and songs all go to a PlayedOtaReceiver added
 * to the test peripheral. The receiver records the bytes and file type it received and can refuse
 * one block. Each test builds the receiver before calling connect, and the device info includes
 * the receiver's feature. Files are packed with OtaFileBuilder into the app's files dir. The tests
 * compare the receiver's collected bytes with the file on disk and read the progress stream Dart
 * listens to. After each test the receiver's reply thread is shut down.
 */
package com.pritezo.aibuds.warehouse

import com.pritezo.aibuds.MyApplication
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.wearkit.base.ota.OtaFileType
import com.pritezo.wearkit.base.ota.internal.file.OtaFileBuilder
import com.pritezo.wearkit.base.ota.internal.file.OtaFileHeader
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import kotlin.random.Random

/** Files sent to the watch with their progress: a dial on /dial, the firmware on /ota. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class FileJobsTest : WatchStart() {

    /**
     * Each test assigns this first, and releaseReceiver relies on that.
     */
    private lateinit var receiver: PlayedOtaReceiver

    @After
    fun releaseReceiver() {
        // This stops the receiver's single reply thread so it does not outlive the test.
        receiver.release()
    }

    /**
     * Writes the content wrapped by OtaFileBuilder under the given type and name, so the file
     * starts with the header the phone sends first, and returns it for its path.
     */
    private fun packed(type: Int, name: String, content: ByteArray): File =
        File(RuntimeEnvironment.getApplication().filesDir, name).apply { writeBytes(OtaFileBuilder.packContent(content, type, name)) }

    @Test
    fun aDialIsInstalledWithItsProgressOnDial() {
        receiver = PlayedOtaReceiver(watch.peripheral)
        connect(deviceInfo(263, PlayedOtaReceiver.FEATURE))
        val progress = dart.listen("dial")
        // A seeded Random gives the same 5000 bytes on every run, so a failure repeats.
        val content = Random(5).nextBytes(5000)
        val dial = packed(OtaFileType.WATCHFACE, "dial_12.bin", content)
        // The call answers at once while the transfer runs, and percentages then arrive on the
        // dial stream.
        val reply = dart.call("installDial", mapOf("dialId" to "12", "filePath" to dial.path))
        assertTrue(reply.answered)
        assertTrue("$progress", dart.await(10000) { 100 in progress })
        assertEquals(OtaFileType.WATCHFACE, receiver.fileType)
        // The receiver's bytes equal the packed file, header included, so nothing is re-encoded on
        // the way.
        assertArrayEquals(dial.readBytes(), receiver.file.toByteArray())
        // Only the Int entries are checked, and they must rise strictly, so a repeated or backward
        // percentage fails.
        assertTrue("$progress", progress.filterIsInstance<Int>().zipWithNext().all { (a, b) -> a < b })
    }

    @Test
    fun firmwareIsSentWithItsProgressOnOtaAndARefusalIsAnError() {
        // Offsets count from the file's start: the 1024-byte header, then 2048-byte blocks. Offset
        // 3072 is therefore the second block, and that block is answered with status 3.
        receiver = PlayedOtaReceiver(watch.peripheral, refuseAt = 1024 + 2048, refusal = 3)
        connect(deviceInfo(PlayedOtaReceiver.FEATURE))
        val progress = dart.listen("ota")
        val firmware = packed(OtaFileType.FIRMWARE, "fw.bin", Random(7).nextBytes(6000))
        // ota gives no reply, and its outcome arrives on the ota stream as Ints for percentages
        // and a String for an error.
        assertFalse(dart.call("ota", mapOf("filePath" to firmware.path)).answered)
        assertTrue("$progress", dart.await(10000) { progress.any { it is String } })
        // The error string error:ERROR is the stream's last entry.
        assertEquals("error:ERROR", progress.last())
        // Refused at the second block: 3072 of 7024 bytes were taken (the error may overtake the
        // last progress, 43, on its way to the main thread).
        assertEquals(1024 + 2048, receiver.file.size())
        // No percentage may pass 43: 3072 of 7024 bytes is about 43.7 percent, so no block after
        // the refusal was counted.
        assertTrue("$progress", progress.all { it !is Int || it <= 43 })
        assertEquals(OtaFileType.FIRMWARE, receiver.fileType)
    }

    @Test
    fun firmwareReachesTheWatch() {
        receiver = PlayedOtaReceiver(watch.peripheral)
        connect(deviceInfo(PlayedOtaReceiver.FEATURE))
        val progress = dart.listen("ota")
        val firmware = packed(OtaFileType.FIRMWARE, "fw.bin", Random(9).nextBytes(3000))
        dart.call("ota", mapOf("filePath" to firmware.path))
        assertTrue("$progress", dart.await(10000) { 100 in progress })
        // ended is set only by a command other than start or block, so the transfer was closed
        // after its last block.
        assertTrue(receiver.ended)
        assertArrayEquals(firmware.readBytes(), receiver.file.toByteArray())
    }

    @Test
    fun songsArePushedToTheWatchOneAfterAnother() {
        receiver = PlayedOtaReceiver(watch.peripheral)
        // Music (298) on the watch's own file path (608).
        connect(deviceInfo(298, 608, PlayedOtaReceiver.FEATURE))
        // With music and the watch's file path present, song push is reported as supported.
        // PhoneJobsTest checks the false answer with no watch.
        assertEquals(true, dart.call("isSupportSongPush").value)
        // Each song's Random is seeded with its size, so the two contents differ and repeat from
        // run to run.
        val songs = listOf("a.mp3" to 3000, "b.mp3" to 2000).map { (name, size) ->
            File(RuntimeEnvironment.getApplication().filesDir, name).apply { writeBytes(Random(size).nextBytes(size)) }
        }
        // Each entry gives name, size and path, and the whole list is sent as one JSON string.
        val list = JSONArray(songs.map { JSONObject(mapOf("name" to it.name, "size" to it.length(), "path" to it.path)) })
        // songPush gives no reply, so the test waits on the receiver's byte count instead.
        assertFalse(dart.call("songPush", mapOf("songList" to list.toString())).answered)
        // Each song as a file of its own: the 1024-byte header naming it, then the song.
        assertTrue("${receiver.file.size()}", dart.await(10000) { receiver.file.size() == 2 * 1024 + 5000 })
        val got = receiver.file.toByteArray()
        // fileType keeps the type of the last start command, here the second song's.
        assertEquals(OtaFileType.LOCAL_MUSIC_MP3, receiver.fileType)
        assertEquals("a.mp3", OtaFileHeader.decode(got)!!.items.single().name)
        // Song a fills bytes 1024 to 4024 (3000 bytes), the next header takes 4024 to 5048, and
        // song b runs from 5048 to the end (2000 bytes).
        assertArrayEquals(songs[0].readBytes(), got.copyOfRange(1024, 4024))
        assertEquals("b.mp3", OtaFileHeader.decode(got.copyOfRange(4024, got.size))!!.items.single().name)
        assertArrayEquals(songs[1].readBytes(), got.copyOfRange(5048, got.size))
    }

    @Test
    fun theDialApiVersionIsAGlobalSwitch() {
        receiver = PlayedOtaReceiver(watch.peripheral)
        // The switch sets FcSDK.DIAL_API_COMPAT_MIGRATE with no watch connected and answers
        // nothing.
        assertFalse(dart.call("updateDialApiVersion", mapOf("mode" to true)).answered)
        assertTrue(FcSDK.DIAL_API_COMPAT_MIGRATE)
        // Called without mode, the missing argument turns the switch off.
        dart.call("updateDialApiVersion")
        assertFalse(FcSDK.DIAL_API_COMPAT_MIGRATE)
    }
}
