package com.pritezo.aibuds.warehouse

import android.graphics.Bitmap
import android.graphics.Color
import com.pritezo.aibuds.MyApplication
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.wearkit.base.FFmpegExecutor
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
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Custom dials made on the phone from local pictures for a watch that builds them in the app
 * (platform 579X), sent with their progress on /customDialProgress. Native graphics, so pictures are drawn.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomDialJobsTest : WatchStart() {

    /**
     * Set in connect579x and released after every test, so each test must call connect579x, or the
     * lateinit read in releaseReceiver throws.
     */
    private lateinit var receiver: PlayedOtaReceiver
    private lateinit var progress: MutableList<Any?>
    /**
     * An empty style constraint: no styles, templates or fixed positions and no color tint.
     */
    private val constraint = """{"styles":[],"templates":[],"allowPositions":null,"allowColorTint":false}"""

    @After
    fun releaseReceiver() {
        receiver.release()
    }

    /** A picture in the app's files, as Flutter hands one over. */
    private fun picture(name: String, color: Int): String {
        val file = File(RuntimeEnvironment.getApplication().filesDir, name)
        // A solid 320x320 PNG in the given color; different colors make the two-dial test's files
        // differ.
        file.outputStream().use { Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return "file://${file.path}"
    }

    /** A video or GIF in the app's files, made by ffmpeg from its test pattern. */
    private fun media(name: String, seconds: String): String {
        val file = File(RuntimeEnvironment.getApplication().filesDir, name)
        // ffmpeg picks the container from the extension, so the same pattern becomes an mp4 or a
        // GIF; the quotes keep the path one argument.
        FFmpegExecutor.executor.execute("-f lavfi -i testsrc=size=160x120:rate=5 -t $seconds \"${file.path}\"")
        return "file://${file.path}"
    }

    /** Connects a 579X watch (GUI dials 286, chip byte 1) with dial places of [spaceKb] and 400 KB. */
    private fun connect579x(spaceKb: Int = 1000) {
        receiver = PlayedOtaReceiver(watch.peripheral)
        // The dial-space answer: the first place's size goes in as two big-endian bytes, so 1000
        // KB is 3 and 232, and spaceKb = 1 is 0 and 1.
        watch.answer(2, 0x52) {
            listOf(FcProtocolPacket(2, 0x53, byteArrayOf(1, 1, 5, 0, 0, 1, 0, 2, 1, (spaceKb shr 8).toByte(), spaceKb.toByte(), 1, 1, 144.toByte())))
        }
        // Padded to 60 bytes so that the last one can carry the chip byte.
        val info = deviceInfo(263, 286, PlayedOtaReceiver.FEATURE).copyOf(60).also { it[59] = 1 }
        connect(info, settings(33 to 7))
        // Listened to after connecting, so progress holds only this test's values.
        progress = dart.listen("customDialProgress")
    }

    /**
     * An install counts as done only when progress reached 100 and the receiver saw the transfer
     * end, waiting up to 15 seconds.
     */
    private fun installed() = assertTrue("$progress", dart.await(15000) { 100 in progress && receiver.ended })

    @Test
    fun aPictureBecomesADialOnTheWatch() {
        connect579x()
        val params = mapOf("wallpaperKind" to "custom", "workId" to "w1", "dialStyleConstraintJson" to constraint,
            "styleIndex" to listOf(0), "positionIndex" to listOf(0), "mediaUris" to listOf(picture("bg.png", Color.RED)), "quality" to "HIGH")
        assertEquals(true, dart.call("createCustomDialAndInstall", params).value)
        installed()
        assertEquals(5, receiver.fileType)
    }

    @Test
    fun twoPicturesMakeTwoDials() {
        connect579x()
        val dials = listOf(Color.RED, Color.BLUE).map { color ->
            val params = mapOf("wallpaperKind" to "custom", "dialStyleConstraintJson" to constraint, "mediaUris" to listOf(picture("$color.png", color)))
            val packaged = dart.call("packageCustomDial", params)
            assertTrue(dart.await(15000) { packaged.answered })
            // The payload's options list must hold exactly one entry; the file at its dialPath is
            // read back.
            File((((packaged.value as Map<*, *>)["options"] as List<*>).single() as Map<*, *>)["dialPath"] as String).readBytes()
        }
        assertFalse(dials[0].contentEquals(dials[1]))
    }

    @Test
    fun aVideoBecomesADialOnTheWatch() {
        connect579x()
        val params = mapOf("wallpaperKind" to "video", "dialStyleConstraintJson" to constraint, "mediaUris" to listOf(media("v.mp4", "1")))
        assertEquals(true, dart.call("createCustomDialAndInstall", params).value)
        installed()
        // Decoding as ISO-8859-1 maps each byte to one char, so the search for the AVI tag is
        // byte-exact.
        assertTrue("AVI " in String(receiver.file.toByteArray(), Charsets.ISO_8859_1))
    }

    @Test
    fun theOldFormOfTheCallMakesTheSameDial() {
        connect579x()
        val args = mapOf("dialStyleConstraint" to constraint, "styleIndex" to 0, "positionIndex" to 0, "customImageUrl" to picture("bg.png", Color.BLUE))
        assertEquals(true, dart.call("createAndInstall", args).value)
        installed()
        // Progress of the old call begins at 0.
        assertEquals(0, progress.first())
    }

    @Test
    fun aCarouselIsPackagedAtSdThenInstalledAsPackaged() {
        connect579x()
        val params = mapOf("wallpaperKind" to "carousel", "dialStyleConstraintJson" to constraint,
            "mediaUris" to listOf(picture("a.png", Color.RED), picture("b.png", Color.GREEN)), "carousel" to mapOf("playIntervalMs" to 2000))
        val packaged = dart.call("packageCustomDial", params)
        assertTrue(dart.await(15000) { packaged.answered })
        // remainSpaceBytes is the first place's 1000 KB times 1024, that is 1,024,000 bytes; the
        // second place's 400 KB plays no part.
        val payload = packaged.value as Map<*, *>
        // The space for a custom dial is the first place's; a watch with no quality levels gets SD only.
        assertEquals(1000 * 1024L, payload["remainSpaceBytes"])
        val option = (payload["options"] as List<*>).single() as Map<*, *>
        assertEquals("SD", option["quality"])
        val dial = File(option["dialPath"] as String)
        assertEquals(dial.length(), option["sizeBytes"])

        assertEquals(true, dart.call("installPackagedCustomDial", mapOf("dialPath" to dial.path)).value)
        installed()
        // The transferred file must match the packaged one byte for byte.
        assertArrayEquals(dial.readBytes(), receiver.file.toByteArray())
    }

    @Test
    fun aDanMuDialTooBigForTheWatchIsAStorageError() {
        // One KB of dial space, 1024 bytes, is too small for this dial, so the install must fail.
        connect579x(spaceKb = 1)
        // 0xFF000000 exceeds Int's range, so Kotlin makes it a Long.
        val params = mapOf("dialStyleConstraintJson" to constraint, "styleIndex" to 0, "positionIndex" to 0,
            "backgroundColor" to 0xFF000000, "items" to listOf(mapOf("imageUri" to picture("d.png", Color.YELLOW), "imageY" to 40, "walkSpeed" to 0.05)))
        assertEquals(true, dart.call("createCustomDanMuDialAndInstall", params).value)
        assertTrue("$progress", dart.await(15000) { "error:2" in progress })
        // Exactly two values: -2 and then the storage error text, with no progress in between.
        assertEquals(listOf(-2, "error:2"), progress)
    }

    @Test
    fun aDanMuDialWithAnAnimationIsInstalled() {
        connect579x()
        val params = mapOf("dialStyleConstraintJson" to constraint, "items" to listOf(mapOf("imageUri" to picture("d.png", Color.YELLOW),
            "imageY" to 40, "walkSpeed" to 0.05, "animUri" to media("a.gif", "0.6"))))
        assertEquals(true, dart.call("createCustomDanMuDialAndInstall", params).value)
        installed()
    }

    @Test
    fun missingPartsAreTold() {
        connect579x()
        assertEquals("-1", dart.call("installPackagedCustomDial").errorCode)
        // A missing file is still accepted with true; its failure shows only as -1 on the progress
        // channel.
        assertEquals(true, dart.call("installPackagedCustomDial", mapOf("dialPath" to "/none.bin")).value)
        assertEquals(true, dart.call("createCustomDialAndInstall", mapOf("wallpaperKind" to "custom", "mediaUris" to listOf("file:///x.png"))).value)
        assertEquals(true, dart.call("createCustomDialAndInstall", mapOf("wallpaperKind" to "other", "dialStyleConstraintJson" to constraint)).value)
        assertTrue("$progress", dart.await { progress.size == 3 })
        // One -1 for each of the three calls: a missing dial file, a call without a style
        // constraint and an unknown wallpaper kind.
        assertEquals(listOf(-1, -1, -1), progress)
        val packaged = dart.call("packageCustomDial", mapOf("wallpaperKind" to "video", "dialStyleConstraintJson" to constraint))
        // Packaging refuses bad input directly as an error instead of through progress; here a
        // video arrives with no mediaUris.
        assertEquals("-1" to "invalid create input", packaged.errorCode to packaged.errorMessage)
    }
}
