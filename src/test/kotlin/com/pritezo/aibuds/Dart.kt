package com.pritezo.aibuds

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Flutter's Dart side, as the job tests play it: the program started as Android starts it
 * (MyApplication, then MainActivity; the test class carries @Config(application = MyApplication::class)),
 * method calls sent to the native channel and event channels listened to, through the engine's messenger.
 */
class Dart private constructor(val activity: MainActivity) {
    val executor: DartExecutor = activity.flutterEngine!!.dartExecutor

    /** A reply as Dart receives it: a success value, an error, or not implemented. */
    class Reply {
        var answered = false
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var notImplemented = false
    }

    /** Sends the call to com.priteZo.soundBuds/native and runs the main looper; the reply may come later. */
    fun call(method: String, arguments: Any? = null, channel: String = NATIVE): Reply {
        val reply = Reply()
        executor.invokeFromDart(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply.answered = true; reply.value = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply.answered = true; reply.errorCode = errorCode; reply.errorMessage = errorMessage
            }
            override fun notImplemented() { reply.answered = true; reply.notImplemented = true }
        })
        idle()
        return reply
    }

    /** Listens to an event channel (a bare name is taken under com.priteZo.soundBuds/); events collect in the list. */
    fun listen(name: String, arguments: Any? = null): MutableList<Any?> {
        val events = java.util.Collections.synchronizedList(mutableListOf<Any?>())
        val channel = if ('/' in name) name else "com.priteZo.soundBuds/$name"
        executor.listenFromDart(channel, arguments, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add("error:$errorCode") }
            override fun endOfStream() { events.add("end") }
        })
        idle()
        // Many handlers subscribe on an io thread, which follows its source a moment later on a busy machine.
        Thread.sleep(100)
        return events
    }

    /** Runs the main looper until [done] holds or [timeoutMs] passes (work on other threads goes on meanwhile). */
    fun await(timeoutMs: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        return true
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        const val NATIVE = "com.priteZo.soundBuds/native"

        /** Starts the program: MyApplication (by the test's @Config), then MainActivity, resumed. */
        fun start(): Dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }
}
