/*
 * Runs the SDK's cloud features against a MockWebServer on loopback that plays the cloud. The
 * features covered are a signed HTTP TTS call, an SSE summary stream and its auth failure, the
 * framed TTS WebSocket with overlapping or post-close requests, the multimodal chat socket's
 * uplink packets and downlink speech frames, and text-to-image polling that is released or
 * cancelled. Each test queues the server's answers first and then starts the SDK call with a
 * callback that records into a thread-safe list. It then blocks in waitFor, which idles
 * Robolectric's main looper so callbacks posted there can run. setUp starts the server and seeds
 * an expired-token auth state before every test, and tearDown shuts the server down.
 */
package com.pellanex.sdk

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import com.pellanex.sdk.api.ITextToImageCallback
import com.pellanex.sdk.api.ITextToSpeechCallback
import com.pellanex.sdk.api.ITextToSpeechStreamCallback
import com.pellanex.sdk.api.ISplitRequestCallback
import com.pellanex.sdk.api.IVoiceChatCallback
import com.pellanex.sdk.api.ServerDomainType
import com.pellanex.sdk.business.SpeechProcessingManager
import com.pellanex.sdk.core.asr.HttpRequestManager
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.feed.aigc.TextToImageManager
import com.pellanex.sdk.core.model.VoiceChatIntent
import com.pellanex.sdk.core.multimodal.MultiModalChatWs
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.core.tts.TextToSpeechWs
import com.pellanex.sdk.req.AsrSse
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The StarBurst cloud jobs against a loopback stand-in of the cloud. */
@RunWith(RobolectricTestRunner::class)
class StarBurstCloudTest {
    /**
     * JUnit makes a new instance of the class for each test, so every test gets a fresh server
     * with an empty response queue and a request count starting at zero.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        // Routes the SDK's cloud address to the loopback server. The trailing slash is removed so
        // that paths the tests assert, such as /starburst/ai/tts, join with a single slash.
        System.setProperty("starburst.server", server.url("/").toString().removeSuffix("/"))
        NetworkConstants.setServerDomain(ServerDomainType.DOMESTIC)
        // As after the device's auth was restored from the cache: the token has expired, so each
        // request is signed anew with the device secret.
        AuthApiImpl.setIsAuthSuccess(false)
        // Going by the first test's assertions, pk1, dev1, secret1, tok1 and app1 come back as the
        // productKey, deviceName, signing key, token and appId of each signed request.
        AuthApiImpl.getInstance(null).hasAuth("pk1", "dev1", "secret1", 0L, "old", "tok1", "1", "app1")
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Cleared so that a later test class in the same JVM does not keep pointing at this test's
        // closed port.
        System.clearProperty("starburst.server")
    }

    /**
     * Polls cond every 5 ms for up to 10 s, and fails with an IllegalStateException naming what
     * after that. Idling the main looper on each pass lets the SDK's callbacks posted to the main
     * thread fire, since Robolectric does not run them by itself.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            // Idling happens before the deadline check, so a condition that a queued main-thread
            // task would satisfy still gets one last chance after the time runs out.
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(5)
        }
    }

    /**
     * Builds the expected sign header independently of the SDK: HMAC-SHA256 of text under key, as
     * lowercase hex.
     */
    private fun hmac(key: String, text: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        // %02x on a Byte formats negatives unsigned, so -1 becomes ff. Every byte gives exactly
        // two digits, so the 32-byte MAC always yields 64 characters.
        return mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    @Test
    fun httpTtsRequestIsSignedWithTheTimestampItSends() {
        // The body is handed to onResult unchanged, as the assertion on results[0] checks.
        server.enqueue(MockResponse().setBody("""{"audio":"AAEC"}"""))
        val results = CopyOnWriteArrayList<String>()
        SpeechProcessingManager.getInstance(RuntimeEnvironment.getApplication())
            .textToSpeech("co1", "hello", "req1", 1.0f, "voiceA", null, object : ITextToSpeechCallback {
                override fun onResult(result: String?) { results.add(result!!) }
                override fun onError(code: Int, message: String?) { results.add("error $code $message") }
            })
        waitFor("the TTS answer") { results.isNotEmpty() }
        assertEquals("""{"audio":"AAEC"}""", results[0])

        val request = server.takeRequest()
        assertEquals("/starburst/ai/tts", request.path)
        // The timestamp is read back from the request rather than predicted, so the check does not
        // depend on the clock. The same value must appear inside the signed text.
        val ts = request.getHeader("timestamp")!!
        // The signed text joins appId, token, productKey, deviceName and timestamp in that fixed
        // order. Any other order or a missing field gives a different MAC.
        assertEquals(
            hmac("secret1", "appId=app1&token=tok1&productKey=pk1&deviceName=dev1&timestamp=$ts"),
            request.getHeader("sign")
        )
        assertEquals("hmacsha256", request.getHeader("signMethod"))
        // companyId comes from the textToSpeech call's first argument (co1), not from the stored
        // auth.
        assertEquals(listOf("app1", "tok1", "pk1", "dev1", "co1"),
            listOf("appId", "token", "productKey", "deviceName", "companyId").map { request.getHeader(it) })
        // The body nests JSON as a string: the outer object's RequestJson field holds a second
        // JSON document, so it is parsed twice.
        val inner = JSONObject(JSONObject(request.body.readUtf8()).getString("RequestJson"))
        assertEquals("hello", inner.getJSONObject("request").getString("text"))
        assertEquals("pcm", inner.getJSONObject("audio").getString("encoding"))
    }

    @Test
    fun aSummaryStreamsTheCloudsAnswer() {
        // Two SSE events, each ended by a blank line. The first has isComplete false and the
        // second true, and the stream ends after the second.
        server.enqueue(MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
            "data: {\"llmResponse\":\"We met\",\"isComplete\":false}\n\n" +
                "data: {\"llmResponse\":\" at nine.\",\"isComplete\":true}\n\n"))
        // As the SDK's start does.
        HttpRequestManager.getInstance().init(RuntimeEnvironment.getApplication())
        val events = CopyOnWriteArrayList<String>()
        SpeechProcessingManager.getInstance(RuntimeEnvironment.getApplication())
            .summaryByTextWithSplit("We met at nine. We agreed on the plan.", object : ISplitRequestCallback {
                // Only llmResponse is recorded, so the expected list is the two text pieces in
                // arrival order followed by close.
                override fun onResult(result: AsrSse?) { events.add(result!!.llmResponse) }
                override fun onError(message: String?) { events.add("error $message") }
                override fun onError(code: Int, message: String?) { events.add("error $code") }
                override fun onClose() { events.add("close") }
            })
        // Stopping on any error as well as on close lets a failed stream show up in the assertion
        // below instead of as a 10-second timeout.
        waitFor("the end of the stream") { events.contains("close") || events.any { it.startsWith("error") } }
        // Exactly one close, after both pieces: a second close or a piece arriving after close
        // would fail here.
        assertEquals(listOf("We met", " at nine.", "close"), events)
        val request = server.takeRequest()
        assertEquals("/tis/ai/device/llm/stream", request.path)
        // The summary call sends a JSON body whose scene field is summary, to the llm stream path.
        assertEquals("summary", JSONObject(request.body.readUtf8()).getString("scene"))
    }

    @Test
    fun aSummaryWhoseAuthInfoFailsToLoadEndsWithAnError() {
        // The token has expired and the device's secret is not at hand, so it can't be renewed.
        AuthApiImpl.getInstance(null).hasAuth("pk1", "dev1", "", 0L, "old", "tok1", "1", "app1")
        val events = CopyOnWriteArrayList<String>()
        SpeechProcessingManager.getInstance(RuntimeEnvironment.getApplication())
            .summaryByTextWithSplit("a long text", object : ISplitRequestCallback {
                override fun onResult(result: AsrSse?) { events.add("result") }
                override fun onError(message: String?) { events.add("error $message") }
                override fun onError(code: Int, message: String?) { events.add("error $code") }
                override fun onClose() { events.add("close") }
            })
        waitFor("the summary's end") { events.isNotEmpty() }
        // Only the code-carrying onError overload fires, once, with -1002. Neither onResult nor
        // onClose follows it.
        assertEquals(listOf("error -1002"), events)
        // The failure happens before any network call, so the server records no request at all.
        assertEquals(0, server.requestCount)
    }

    /** Decodes one TTS request frame: header, event number, payload size, JSON payload. */
    private fun decodeTtsFrame(frame: ByteString): Pair<Int, JSONObject> {
        // ByteBuffer reads big-endian by default, so the event number and the payload size are
        // read as big-endian ints.
        val buf = ByteBuffer.wrap(frame.toByteArray())
        // The first three header bytes must match these fixed values; the fourth is read and
        // skipped.
        assertEquals(0x11, buf.get().toInt())
        assertEquals(0x14, buf.get().toInt())
        assertEquals(0x10, buf.get().toInt())
        buf.get()
        // After the 4 header bytes come the event number (4 bytes) and the payload length (4
        // bytes), then that many payload bytes.
        val event = buf.int
        val payload = ByteArray(buf.int)
        buf.get(payload)
        // Nothing may follow the payload, so a frame with trailing bytes or a wrong length field
        // fails the test.
        assertEquals(0, buf.remaining())
        return event to JSONObject(String(payload))
    }

    @Test
    fun ttsStreamSendsFramedEventsAndReceivesAudio() {
        val received = CopyOnWriteArrayList<Pair<Int, JSONObject>>()
        val audio = byteArrayOf(1, 2, 3, 4)
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // The 12-byte frame is skipped before decoding, because decodeTtsFrame expects a
                // JSON payload after the length.
                if (bytes.size == 12) return // the start-connection frame
                val (event, json) = decodeTtsFrame(bytes)
                received.add(event to json)
                when (json.getString("event")) {
                    "START_SESSION" -> webSocket.send("""{"event":"SESSION_STARTED","code":0,"req_id":"r1"}""")
                    "TASK_REQUEST" -> webSocket.send(audio.toByteString())
                    "FINISH_SESSION" -> webSocket.send("""{"event":"SESSION_FINISHED","code":0,"req_id":"r1"}""")
                }
            }

            // Answers the client's close so the close handshake finishes on both sides and
            // TextToSpeechWs.close below does not wait for it.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        }))
        val events = CopyOnWriteArrayList<String>()
        val chunks = CopyOnWriteArrayList<ByteArray>()
        // The arguments are company id, text, request id, speed, speaker and format. The
        // assertions below find speaker and format in the START_SESSION frame and the text in the
        // TASK_REQUEST frame.
        TextToSpeechWs.instance.textToSpeechByWsStream("co1", "hi there", "r1", 1.2f, "voiceB", "pcm",
            object : ITextToSpeechStreamCallback {
                override fun onStatus(reqId: String?, event: String?, text: String?) { events.add(event!!) }
                override fun onAudioChunk(reqId: String?, data: ByteArray?, last: Boolean) { chunks.add(data!!) }
                override fun onCompleted(reqId: String?) { events.add("completed") }
                override fun onError(code: Int, message: String?) { events.add("error $code") }
            })
        waitFor("the end of the session") { events.contains("completed") }
        TextToSpeechWs.instance.close()

        // The fake cloud sends no TASK_STARTED or similar status, so onStatus reports only the two
        // session events it sent, and onCompleted follows SESSION_FINISHED.
        assertEquals(listOf("SESSION_STARTED", "SESSION_FINISHED", "completed"), events)
        assertArrayEquals(audio, chunks.single())
        // The frames arrive as start, task, finish, so their event numbers are checked in that
        // order: 100, 200, 102.
        assertEquals(listOf(100, 200, 102), received.map { it.first })
        val start = received[0].second.getJSONObject("req_params")
        assertEquals("voiceB", start.getString("speaker"))
        assertEquals("pcm", start.getJSONObject("audio_params").getString("format"))
        assertEquals("hi there", received[1].second.getJSONObject("req_params").getString("text"))
        // The task id is the request id with -0 appended for the request's first task.
        assertEquals("r1-0", received[1].second.getJSONObject("req_params").getString("task_id"))
        // The WebSocket upgrade is an ordinary recorded HTTP request, so its path and its
        // companyId header can be checked like any other.
        val upgrade = server.takeRequest()
        assertEquals("/starburst/ai/tts/bidirection", upgrade.path)
        assertEquals("co1", upgrade.getHeader("companyId"))
    }

    @Test
    fun aTtsRequestMadeWhileTheLastOneConnectsStartsOnlyItsOwnSession() {
        val starts = CopyOnWriteArrayList<String>()
        val cloud = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (bytes.size == 12) return // the start-connection frame
                val json = decodeTtsFrame(bytes).second
                when (json.getString("event")) {
                    "START_SESSION" -> {
                        starts.add(json.getJSONObject("req_params").getString("req_id"))
                        webSocket.send("""{"event":"SESSION_STARTED","code":0}""")
                    }
                    "FINISH_SESSION" -> webSocket.send("""{"event":"SESSION_FINISHED","code":0}""")
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        }
        // The upgrade is answered late, so the second request surely comes while the first connects.
        repeat(2) { server.enqueue(MockResponse().withWebSocketUpgrade(cloud).setHeadersDelay(500, TimeUnit.MILLISECONDS)) }
        val events = CopyOnWriteArrayList<String>()
        val callback = object : ITextToSpeechStreamCallback {
            override fun onStatus(reqId: String?, event: String?, text: String?) {}
            override fun onAudioChunk(reqId: String?, data: ByteArray?, last: Boolean) {}
            override fun onCompleted(reqId: String?) { events.add("completed $reqId") }
            override fun onError(code: Int, message: String?) { events.add("error $code") }
        }
        // Both calls share one callback and are made back to back, with no wait between them.
        TextToSpeechWs.instance.textToSpeechByWsStream("co1", "first", "r1", 1.0f, "voiceA", "pcm", callback)
        TextToSpeechWs.instance.textToSpeechByWsStream("co1", "second", "r2", 1.0f, "voiceB", "pcm", callback)
        waitFor("the end of the session") { events.contains("completed r2") }
        TextToSpeechWs.instance.close()

        // The first request ends, for its caller, when the second replaces it.
        assertEquals(listOf("completed r1", "completed r2"), events)
        // Only r2 ever reaches the cloud as a START_SESSION; r1 is completed for its caller
        // without a session being started for it.
        assertEquals(listOf("r2"), starts)
    }

    @Test
    fun aTtsRequestMadeWhileTheLastOneStreamsLeavesItsAudioToItsOwnCaller() {
        // Maps each socket to the request id of its latest session. put returns the previous id,
        // which is how a second START_SESSION on the same socket is detected.
        val sessions = java.util.concurrent.ConcurrentHashMap<WebSocket, String>()
        val cloud = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (bytes.size == 12) return // the start-connection frame
                val json = decodeTtsFrame(bytes).second
                val params = json.getJSONObject("req_params")
                when (json.getString("event")) {
                    "START_SESSION" -> {
                        // The req_id in START_SESSION is the caller's request id (r1 or r2), which
                        // the fake cloud echoes in its events.
                        val reqId = params.getString("req_id")
                        // A session still running on this socket ends first: the rest of its audio, then its end.
                        sessions.put(webSocket, reqId)?.let { last ->
                            webSocket.send(byteArrayOf(3).toByteString())
                            // Before the new session starts, the earlier session's trailing audio
                            // byte 3 and its SESSION_FINISHED go out on the same socket.
                            webSocket.send("""{"event":"SESSION_FINISHED","code":0,"req_id":"$last"}""")
                        }
                        webSocket.send("""{"event":"SESSION_STARTED","code":0,"req_id":"$reqId"}""")
                    }
                    "TASK_REQUEST" -> webSocket.send(byteArrayOf(if (params.getString("task_id") == "r1-0") 1 else 2).toByteString())
                    // The first session still streams: its end is not sent yet.
                    "FINISH_SESSION" -> if (sessions[webSocket] != "r1") {
                        // For r1, FINISH_SESSION gets no reply, so r1 ends only when r2's
                        // START_SESSION makes the cloud finish it.
                        webSocket.send("""{"event":"SESSION_FINISHED","code":0,"req_id":"${sessions[webSocket]}"}""")
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        }
        repeat(2) { server.enqueue(MockResponse().withWebSocketUpgrade(cloud)) }
        fun caller(events: MutableList<String>) = object : ITextToSpeechStreamCallback {
            override fun onStatus(reqId: String?, event: String?, text: String?) {}
            override fun onAudioChunk(reqId: String?, data: ByteArray?, last: Boolean) { events.add("audio ${data!!.toList()}") }
            override fun onCompleted(reqId: String?) { events.add("completed $reqId") }
            override fun onError(code: Int, message: String?) { events.add("error $code") }
        }
        val first = CopyOnWriteArrayList<String>()
        val second = CopyOnWriteArrayList<String>()
        TextToSpeechWs.instance.textToSpeechByWsStream("co1", "first", "r1", 1.0f, "voiceA", "pcm", caller(first))
        // Waiting for r1's first audio makes sure the second request arrives while r1 is still
        // streaming, not while it connects.
        waitFor("the first audio") { first.isNotEmpty() }
        TextToSpeechWs.instance.textToSpeechByWsStream("co1", "second", "r2", 1.0f, "voiceB", "pcm", caller(second))
        waitFor("the end of the second request") { second.any { it.startsWith("completed") } }
        TextToSpeechWs.instance.close()

        // The byte 3 sent after r1 was replaced reaches neither caller. r1's caller sees only its
        // own audio and its completion, and r2's caller sees only audio 2.
        assertEquals(listOf("audio [1]", "completed r1"), first)
        assertEquals(listOf("audio [2]", "completed r2"), second)
    }

    @Test
    fun aTtsRequestMadeRightAfterCloseStartsItsSession() {
        val cloud = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (bytes.size == 12) return // the start-connection frame
                val json = decodeTtsFrame(bytes).second
                when (json.getString("event")) {
                    "START_SESSION" -> webSocket.send("""{"event":"SESSION_STARTED","code":0}""")
                    "TASK_REQUEST" -> webSocket.send(byteArrayOf(2).toByteString())
                    "FINISH_SESSION" -> webSocket.send("""{"event":"SESSION_FINISHED","code":0}""")
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        }
        // The first upgrade answers at once; the second is queued for the request made after
        // close.
        server.enqueue(MockResponse().withWebSocketUpgrade(cloud))
        // The second upgrade is answered late, so the first socket's close ends while it connects.
        server.enqueue(MockResponse().withWebSocketUpgrade(cloud).setHeadersDelay(500, TimeUnit.MILLISECONDS))
        val events = CopyOnWriteArrayList<String>()
        val callback = object : ITextToSpeechStreamCallback {
            override fun onStatus(reqId: String?, event: String?, text: String?) {}
            override fun onAudioChunk(reqId: String?, data: ByteArray?, last: Boolean) { events.add("audio $reqId ${data!!.toList()}") }
            override fun onCompleted(reqId: String?) { events.add("completed $reqId") }
            override fun onError(code: Int, message: String?) { events.add("error $code") }
        }
        TextToSpeechWs.instance.textToSpeechByWsStream("co1", "first", "r1", 1.0f, "voiceA", "pcm", callback)
        waitFor("the end of the first request") { events.contains("completed r1") }
        // close is called right after r1 completes, and the next request is made before the
        // delayed second upgrade is answered.
        TextToSpeechWs.instance.close()
        // A request made right after close must still start a session: the expected events show r2
        // getting audio and completion on the second socket.
        TextToSpeechWs.instance.textToSpeechByWsStream("co1", "second", "r2", 1.0f, "voiceA", "pcm", callback)
        waitFor("the end of the second request") { events.contains("completed r2") }
        TextToSpeechWs.instance.close()

        // Each request's audio is the byte 2 that TASK_REQUEST returns, tagged with its own
        // request id, and each completes after its audio.
        assertEquals(listOf("audio r1 [2]", "completed r1", "audio r2 [2]", "completed r2"), events)
    }

    @Test
    fun chatSendsStartAndAudioAndTakesFramedSpeech() {
        val texts = CopyOnWriteArrayList<JSONObject>()
        val uplink = CopyOnWriteArrayList<ByteArray>()
        val tts = byteArrayOf(9, 8, 7, 6, 5, 4)
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val json = JSONObject(text)
                texts.add(json)
                // Any text message whose type ends in start triggers one downlink speech frame.
                // Other text messages are only recorded.
                if (json.optString("type").endsWith("start")) {
                    // TTS audio of dialog 3, piece 2: dialogId, index (little-endian), 8 spare bytes, audio.
                    val frame = ByteBuffer.allocate(16 + tts.size).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(3).putInt(2).putLong(0).put(tts).array()
                    webSocket.send(frame.toByteString())
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                uplink.add(bytes.toByteArray())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        }))
        val speech = CopyOnWriteArrayList<String>()
        val ws = MultiModalChatWs.getInstance(RuntimeEnvironment.getApplication())
        ws.setVoiceChatCallback(object : IVoiceChatCallback {
            override fun onOpen() {}
            override fun onStateChange(state: String?) {}
            override fun onAsr(dialogId: Int, finished: Boolean, text: String?) {}
            override fun onResponse(dialogId: Int, finished: Boolean, text: String?) {}
            override fun onIntent(intent: VoiceChatIntent?, dialogId: Int, rawMessage: String?) {}
            override fun onSpeech(index: Int, dialogId: Int, sampleRate: Int, data: ByteArray?) {
                speech.add("$index $dialogId $sampleRate ${data!!.toList()}")
            }
            override fun onTtsSampleRate(dialogId: Int, sampleRate: Int) {}
            override fun onAudioFileSave(path: String?) {}
            override fun onError(code: Int, msg: String?) { speech.add("error $code") }
        })
        // The first argument, 3, is the dialog id that the start message must carry, as asserted
        // below.
        ws.start(3, "raw", "raw", 0, 0)
        // 7680 bytes is exactly one 240 ms packet, so all of it should go up as uplink binary
        // frames.
        val pcm = ByteArray(7680) { (it % 100).toByte() }
        ws.fireAudioData(pcm)
        // Waits for both directions: at least one speech callback, and at least as many uplink
        // bytes as were fed in.
        waitFor("the speech and the audio") { speech.isNotEmpty() && uplink.sumOf { it.size } >= pcm.size }
        ws.release()

        // The index and dialog id come from the frame (2 and 3). The 16000 sample rate is not in
        // the frame, so it comes from the SDK side.
        assertEquals("2 3 16000 ${tts.toList()}", speech.single())
        val start = texts.first { it.optString("type").endsWith("start") }
        assertEquals(3, start.getInt("dialogId"))
        // The uplink frames are joined in arrival order and must equal the PCM byte for byte, so
        // nothing is dropped, duplicated or reordered.
        assertArrayEquals(pcm, uplink.fold(ByteArray(0)) { a, b -> a + b })
    }

    @Test
    fun chatAudioGoesUpInFixedPackets() {
        val uplink = CopyOnWriteArrayList<ByteArray>()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                uplink.add(bytes.toByteArray())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        }))
        val ws = MultiModalChatWs.getInstance(RuntimeEnvironment.getApplication())
        // Dialog id 4 with no callback set; only the uplink is checked.
        ws.start(4, "raw", "raw", 0, 0)
        // Two packets of 240 ms (7680 bytes of 16 kHz PCM) and a little more, heard at once.
        val pcm = ByteArray(7680 * 2 + 100) { (it % 100).toByte() }
        ws.fireAudioData(pcm)
        // 7680 is 16000 samples per second × 0.24 s = 3840 samples at 2 bytes each. The 15460
        // bytes fed in hold two such packets plus 100 bytes, so the wait is for 15360.
        waitFor("the audio") { uplink.sumOf { it.size } >= 7680 * 2 }
        ws.release()

        // Exactly two full packets and no 100-byte packet, so the remainder below one packet is
        // held back rather than sent short.
        assertEquals(listOf(7680, 7680), uplink.map { it.size })
        // The packets are the audio's first two 240 ms (the socket may open between them, which can send them in either order).
        assertEquals(setOf(pcm.copyOfRange(0, 7680).toList(), pcm.copyOfRange(7680, 7680 * 2).toList()), uplink.map { it.toList() }.toSet())
    }

    /** A text-to-image task still processing, its next poll waiting a second on the main looper. */
    private fun imageTaskAwaitingItsNextPoll(events: MutableList<String>): TextToImageManager {
        // The first answer creates task t1. The second, statusCode 1, keeps the task polling. The
        // third, statusCode 2 with an image, is the answer that must never be served.
        server.enqueue(MockResponse().setBody("""{"code":200,"taskId":"t1"}"""))
        server.enqueue(MockResponse().setBody("""{"code":200,"statusCode":1}"""))
        server.enqueue(MockResponse().setBody("""{"code":200,"statusCode":2,"imageList":["https://img/1.png"]}"""))
        // A new instance through its non-public constructor, so the test does not use or alter any
        // instance kept by the class itself.
        val manager = TextToImageManager::class.java.getDeclaredConstructor(Context::class.java)
            .apply { isAccessible = true }.newInstance(RuntimeEnvironment.getApplication())
        manager.startTextToImage("a cat", 1, 64, 64, object : ITextToImageCallback {
            override fun onCreated(taskId: String?) { events.add("created") }
            override fun onProcessing(taskId: String?, progress: Int) {}
            override fun onSuccess(taskId: String?, imageUrls: MutableList<String>?) { events.add("success") }
            override fun onError(taskId: String?, errorCode: Int, message: String?) { events.add("error $errorCode") }
            override fun onCanceled(taskId: String?, byUser: Boolean) { events.add("canceled") }
        })
        // Returns only once the main looper holds a task due at least 1000 ms from now. By then
        // the statusCode 1 poll has been served and the next poll is only scheduled.
        waitFor("the next poll") {
            shadowOf(Looper.getMainLooper()).lastScheduledTaskTime.toMillis() >= SystemClock.uptimeMillis() + 1000
        }
        return manager
    }

    @Test
    fun aTextToImageManagerReleasedWhilePollingStopsWithoutCrashing() {
        imageTaskAwaitingItsNextPoll(CopyOnWriteArrayList()).release()
        // Advancing the main looper 2 s runs anything due within that time, including the poll
        // that was pending at release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Only the create and the first poll reached the server; the pending poll did not request
        // the third answer after release.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun aCanceledTextToImageTaskDeliversNoResult() {
        val events = CopyOnWriteArrayList<String>()
        imageTaskAwaitingItsNextPoll(events).cancelTextToImage("t1")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Extra real time so a poll or callback on another thread would have had time to land
        // before the checks.
        Thread.sleep(500)
        // After cancel, only onCanceled follows onCreated: no success and no error for t1.
        assertEquals(listOf("created", "canceled"), events)
        assertEquals(2, server.requestCount)
    }
}
