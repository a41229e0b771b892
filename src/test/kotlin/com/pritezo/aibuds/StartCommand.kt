package com.pritezo.aibuds

import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * The start command (README): launches MyApplication, then MainActivity, and plays Flutter's Dart
 * side. It listens to the event channels of -Dstart.events (names separated by ','; a bare name is
 * taken under com.priteZo.soundBuds/), sends each method call of -Dstart.calls ("name {json}",
 * calls separated by ';') to com.priteZo.soundBuds/native through the engine's messenger, and
 * prints each reply and event. Without -Dstart.calls it is skipped. Native graphics, as a phone draws.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartCommand {

    @Test
    fun run() {
        val calls = System.getProperty("start.calls")
        assumeTrue("no -Dstart.calls given", !calls.isNullOrBlank())
        val waitMs = System.getProperty("start.waitMs")?.toLongOrNull() ?: 1000L
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor
        println("start: MyApplication and MainActivity are running")

        System.getProperty("start.events").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { name ->
            val channel = if ('/' in name) name else "com.priteZo.soundBuds/$name"
            dart.listenFromDart(channel, null, object : EventChannel.EventSink {
                override fun success(event: Any?) = println("event $channel: ${show(event)}")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("event $channel error: $errorCode $errorMessage")
                override fun endOfStream() = println("event $channel: end")
            })
            println("listening $channel")
        }

        calls!!.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { call ->
            val method = call.substringBefore(' ')
            val json = call.substringAfter(' ', "").trim()
            val arguments = if (json.isEmpty()) null else fromJson(JSONObject(json))
            println("call $method ${arguments ?: ""}")
            dart.invokeFromDart("com.priteZo.soundBuds/native", method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) = println("reply $method: ${show(result)}")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("reply $method error: $errorCode $errorMessage")
                override fun notImplemented() = println("reply $method: not implemented")
            })
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Replies and events that come later (from other threads) are printed while the looper runs.
        val end = System.currentTimeMillis() + waitMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    private fun show(value: Any?): String = when (value) {
        is ByteArray -> "bytes[${value.size}]"
        else -> value.toString()
    }

    /**
     * JSON as Flutter's standard codec hands it to the platform: maps, lists and plain values; a
     * string "hex:0142ad" is a byte array, as Dart's Uint8List arrives.
     */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        is String -> if (value.startsWith("hex:")) value.substring(4).chunked(2).map { it.toInt(16).toByte() }.toByteArray() else value
        else -> value
    }
}
