/*
 * Tests building a custom dial for a ShenJu watch and sending it, with GattGlasses answering at a
 * fixed address. The test enables the Bluetooth adapter, grants BLUETOOTH_CONNECT and connects
 * through Dart with a device type that selects ShenJu. It then asks createAndInstall for a dial
 * made from a red background picture, a transparent style image and a one-view template. Finally
 * it reads the file commands GattGlasses recorded: which files went in which order, and the config
 * inside the dial file. Teardown releases the app's wear kit and clears the peripherals, so no
 * connection carries into another test.
 */
package com.pritezo.aibuds.warehouse

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.dornerex.sdk.entity.DataFormat
import com.polidea.rxandroidble3.RxBlePeripheral
import com.pritezo.aibuds.Dart
import com.pritezo.aibuds.MyApplication
import com.pritezo.wearkit.shenju.GattGlasses
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A custom dial for a ShenJu watch: made from the app's base config and the template's views, sent as files. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShenJuDialJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * GattGlasses answers the Bluetooth traffic for this address and records, in files, the file
     * commands the phone sends.
     */
    private val glasses = GattGlasses("AA:BB:CC:DD:EE:31")

    @After
    fun tearDown() {
        MyApplication.wearKit.release()
        RxBlePeripheral.clear()
    }

    private fun file(name: String, write: (File) -> Unit) = File(app.filesDir, name).also(write).let { "file://${it.path}" }

    /**
     * Makes a 60x60 PNG of one colour, matching the width and height the style entry declares.
     */
    private fun png(name: String, color: Int) = file(name) { f ->
        f.outputStream().use { Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun aPictureAndTheTemplateBecomeADialOnTheWatch() {
        // The adapter is enabled and the permission granted before connectDevice is called.
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        glasses.answerSettings()
        val dart = Dart.start()
        val state = dart.listen("event")
        // Any device type but 0, 1 and 3 is a ShenJu watch.
        dart.call("connectDevice", mapOf("deviceType" to 2, "authType" to 1, "mac" to glasses.address, "userId" to "u",
            "sex" to false, "weight" to 50.0, "height" to 160.0, "age" to 20))
        // The dial calls below wait until the event stream has reported CONNECTED.
        assertTrue("$state", dart.await { "CONNECTED" in state })
        val progress = dart.listen("customDialProgress")

        // The template holds one active time view, which is looked for later in the dial config's
        // active list.
        val template = file("active.json") { it.writeText("""[{"type":"time","view":[10,10,100,40]}]""") }
        val constraint = """{"styles":[{"image":"${png("style.png", Color.TRANSPARENT)}","width":60,"height":60}],
            "templates":[{"uri":"$template","size":40}],"allowPositions":null,"allowColorTint":true}"""
        val args = mapOf("dialStyleConstraint" to constraint, "styleIndex" to 0, "positionIndex" to 0, "customImageUrl" to png("bg.png", Color.RED))
        // createAndInstall answers true at once, and the transfer's progress follows on
        // customDialProgress.
        assertEquals(true, dart.call("createAndInstall", args).value)

        // The dial (type 3) goes after its cover (type 4); then the watch tells the dial it shows.
        assertTrue(dart.await(10000) { glasses.files.count { it.cmdId.toInt() == 5 } == 2 })
        // GattGlasses sends the 2501 reply in binary format, naming d1 as the current dial, and
        // the test then waits for progress to reach 100.
        glasses.answer("2501", DataFormat.FMT_BIN, """{"id":"d1","status":1,"curr":true}""".toByteArray())
        assertTrue("$progress", dart.await { 100 in progress })
        // Start commands (cmdId 1) carry the file type in their first payload byte: the cover (4)
        // goes before the dial (3).
        assertEquals(listOf(4, 3), glasses.files.filter { it.cmdId.toInt() == 1 }.map { it.payload[0].toInt() })

        // The dial file holds its length and the folder the kit made: the config has the template's views in the
        // base config, sized to the 360x240 screen.
        val dialStart = glasses.files.indexOfLast { it.cmdId.toInt() == 1 }
        // From the last start command on, the data commands (cmdId 3) belong to the dial. The
        // first four payload bytes of each are dropped and the rest are joined into the file.
        val dial = glasses.files.drop(dialStart).filter { it.cmdId.toInt() == 3 }.flatMap { it.payload.drop(4) }.toByteArray()
        // The file's first four bytes, read little endian, hold its total length.
        assertEquals(dial.size, ByteBuffer.wrap(dial).order(ByteOrder.LITTLE_ENDIAN).getInt(0))
        // ISO-8859-1 maps each byte to one char, so the binary parts don't break the string and
        // the JSON can be cut out by index.
        val text = String(dial, Charsets.ISO_8859_1)
        // The config JSON runs from the first {"dial" to the last closing brace.
        val config = JSONObject(text.substring(text.indexOf("{\"dial\""), text.lastIndexOf('}') + 1))
        assertEquals("time", config.getJSONArray("active").getJSONObject(0).getString("type"))
        // The second static view spans the whole 360x240 screen, and the dial's width below is
        // 360.
        assertEquals("[0,0,360,240]", config.getJSONArray("static").getJSONObject(1).getJSONArray("view").toString())
        assertEquals(360, config.getJSONObject("dial").getJSONArray("width").getInt(0))
    }
}
