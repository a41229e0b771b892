/*
 * Drives CtHelper against one MockWebServer that answers for the device-query backend, the relay
 * endpoint and the upstream services the relay points to. setUp installs a dispatcher that records
 * every request and answers from the routes map by path. It then runs device initialisation, so
 * each test starts with keys cached in AppContainer. Tests set routes before calling a CtHelper
 * method, wait on blocking queues for callbacks, and pick requests out of the shared queue with
 * take. CtHelper.get() returns one shared object, so state such as cached keys and the ASR model
 * carries over from setUp into each test.
 */
package com.daltenix.tts

import android.provider.Settings
import android.util.Base64
import com.daltenix.ctc.base.AiGcBody
import com.daltenix.ctc.base.AsrLanguage
import com.daltenix.ctc.base.AsrModel
import com.daltenix.ctc.base.ChatPictureRequestBody
import com.daltenix.ctc.base.ChatRequestBody
import com.daltenix.ctc.base.FunctionType
import com.daltenix.ctc.base.NetChatBody
import com.daltenix.ctc.base.QueryBody
import com.daltenix.ctc.base.TranslateBody
import com.daltenix.ctc.interfaces.IChatPictureCallback
import com.daltenix.ctc.interfaces.IRealTimeCall
import com.daltenix.ctc.interfaces.IResultCallback
import com.daltenix.ctc.interfaces.ISimpleCallback
import com.daltenix.ctc.stream.MicroRecordStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The CtHelper jobs against a loopback server that plays the backend, the relay and the upstream services. */
@RunWith(RobolectricTestRunner::class)
class CtHelperTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own server, which
     * tearDown shuts down.
     */
    private val server = MockWebServer()
    /**
     * The dispatcher fills this on the server's threads while take drains it on the test thread,
     * hence a thread-safe blocking queue.
     */
    private val requests = LinkedBlockingQueue<RecordedRequest>()
    /**
     * Keyed by path without query string; a path with no route gets status 200 with body "{}".
     */
    private val routes = mutableMapOf<String, () -> MockResponse>()

    /**
     * Backend answers carry their payload as Base64 text of a JSON string; NO_WRAP keeps it on one
     * line.
     */
    private fun encoded(json: String) = Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP)

    /**
     * Makes the relay answer point back at this server. The answer's data field holds the Base64
     * of an object with the url to call, one header and the body to send. The tests later find
     * that header and body on the upstream request. headerName defaults to "api-key"; the picture
     * test passes "Authorization".
     */
    private fun relayTo(path: String, headerName: String = "api-key") {
        val direct = JSONObject().put("url", server.url(path).toString())
            .put("header", JSONObject().put(headerName, "secret")).put("body", "{\"messages\":[]}")
        routes["/service/botwatch/api/thirdReq"] = { MockResponse().setBody(JSONObject().put("data", encoded(direct.toString())).toString()) }
    }

    /**
     * Discards requests to other paths until one whose path starts with the prefix arrives, so
     * query strings still match. Discarded requests are gone, so a test must take paths in the
     * order they were sent. After five seconds with no new request it fails with an
     * AssertionError.
     */
    private fun take(path: String): RecordedRequest {
        while (true) {
            val r = requests.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no request to $path")
            if (r.path!!.startsWith(path)) return r
        }
    }

    @Before
    fun setUp() {
        // The dispatcher is set before start, so every request is recorded, including the device
        // query made during init.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                // substringBefore('?') drops the query, so a relay call carrying ak and sn
                // parameters still finds the "/service/botwatch/api/thirdReq" route.
                return routes[request.path!!.substringBefore('?')]?.invoke() ?: MockResponse().setBody("{}")
            }
        }
        server.start()
        System.setProperty(ServerSettings.PROPERTY, server.url("/").toString())
        val context = RuntimeEnvironment.getApplication()
        // Robolectric's secure settings supply the ANDROID_ID "dev1", which later appears as the
        // cached deviceId and as the sn query parameter.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "dev1")
        // The device record the query returns: "ak1" becomes the ak parameter of later calls, and
        // oversea 1 is what the init callback must receive.
        val record = JSONObject().put("overSeaAk", "ak1").put("oversea", 1).put("azureApiKey", "key1").put("azureArea", "area1")
        routes["/service/botwatch/api/queryDevcie"] = {
            MockResponse().setBody(JSONObject().put("code", 0).put("data", encoded(record.toString())).toString())
        }
        val done = CountDownLatch(1)
        var oversea = -1
        // The first lambda is the failure callback and fails the test; the trailing lambda gets
        // the oversea flag. Waiting on the latch ensures init has cached its keys before any test
        // runs.
        CtHelper.get().initMagicWithParams(context, "AABB", "ch1", FunctionType.AI, { throw AssertionError(it) }) {
            oversea = it
            done.countDown()
        }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(1, oversea)
        val query = JSONObject(take("/service/botwatch/api/queryDevcie").body.readUtf8())
        assertEquals("AABB", query.getString("mac"))
        assertEquals("ch1", query.getString("channel"))
        // The cached result must hold the device id and the key from the record, since later calls
        // read their parameters from this cache.
        val stored = AppContainer.getInstance().getCachedKeyResult()
        assertEquals("dev1", stored.deviceId)
        assertEquals("key1", stored.overseaConfigModel.apiKey)
        // Drops the init traffic so take sees only the test's own requests.
        requests.clear()
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerSettings.PROPERTY)
        server.shutdown()
    }

    /**
     * Turns callbacks into queue entries the test thread can wait on. A null success becomes "",
     * and a failure becomes "code error", e.g. "90002 quota".
     */
    private class Results : IResultCallback {
        val success = LinkedBlockingQueue<String>()
        val fail = LinkedBlockingQueue<String>()
        override fun onSuccess(json: String?) {
            success.add(json.orEmpty())
        }

        override fun onFail(code: Int?, error: String?) {
            fail.add("$code $error")
        }
    }

    /**
     * Builds a server-sent-events body by prefixing each line with "data: " and separating the
     * lines with blank lines, e.g. sse("a", "b") gives "data: a\n\ndata: b\n\n".
     */
    private fun sse(vararg lines: String) = MockResponse().setBody(lines.joinToString("\n\n") { "data: $it" } + "\n\n")

    /**
     * One chat chunk with a single choice whose delta holds the content. finish_reason is JSON
     * null unless given, so only a chunk built with finish marks the end.
     */
    private fun chunk(content: String, finish: String? = null) =
        JSONObject().put("id", "c1").put(
            "choices", org.json.JSONArray().put(
                JSONObject().put("index", 0).put("delta", JSONObject().put("content", content)).put("finish_reason", finish ?: JSONObject.NULL)
            )
        ).toString()

    @Test
    fun overseasChatAsksTheRelayThenMergesTheStreamIntoOneAnswer() {
        relayTo("/upstream")
        // The merged content must be "Hello": "Hel" plus "lo" with the bracketed marker gone,
        // while the keep-alive line adds nothing.
        routes["/upstream"] = { sse(chunk("Hel"), ": keep-alive", chunk("lo【1:0†source】", "stop"), "[DONE]") }
        val results = Results()
        // stream = false asks for one merged answer instead of a callback for each chunk.
        val param = ChatRequestBody.Oversea(qId = "q1", mPrompt = "hi", stream = false)
        CtHelper.get().chatWithBodyOverseasNew(NetChatBody("q1", 1, param), results)

        val answer = JSONObject(results.success.poll(5, TimeUnit.SECONDS)!!)
        assertEquals("q1", answer.getString("qid"))
        val choice = answer.getJSONArray("choices").getJSONObject(0)
        assertEquals("Hello", choice.getJSONObject("delta").getString("content"))
        assertEquals("stop", choice.getString("finish_reason"))

        val relay = take("/service/botwatch/api/thirdReq")
        // The relay call carries the keys cached in setUp as query parameters.
        assertEquals("ak1", relay.requestUrl!!.queryParameter("ak"))
        assertEquals("dev1", relay.requestUrl!!.queryParameter("sn"))
        val relayBody = JSONObject(relay.body.readUtf8())
        assertEquals("q1", relayBody.getString("requestId"))
        // The relay is always asked for a stream, whatever the caller's mode.
        assertTrue(relayBody.getJSONObject("param").getBoolean("stream"))
        val upstream = take("/upstream")
        // The upstream request uses exactly the header value and body that the relay answer
        // supplied.
        assertEquals("secret", upstream.getHeader("api-key"))
        assertEquals("{\"messages\":[]}", upstream.body.readUtf8())
        assertTrue(results.fail.isEmpty())
    }

    @Test
    fun streamedChatForwardsEachPayloadAndStopsAtAnUpstreamError() {
        relayTo("/upstream")
        // The middle line is an upstream error object. Its message "quota" is reported with code
        // 90002, and the chunk after it is never delivered.
        routes["/upstream"] = { sse(chunk("Hi"), "{\"error\":{\"message\":\"quota\"}}", chunk(" there", "stop")) }
        val results = Results()
        val param = ChatRequestBody.Oversea(qId = "q2", mPrompt = "hi", stream = true)
        CtHelper.get().chatWithBodyOverseasNew(NetChatBody("q2", 1, param), results)

        assertEquals("90002 quota", results.fail.poll(5, TimeUnit.SECONDS))
        // Only the chunk before the error reached onSuccess.
        assertEquals(1, results.success.size)
        assertEquals("Hi", JSONObject(results.success.poll()!!).getJSONArray("choices").getJSONObject(0).getJSONObject("delta").getString("content"))
    }

    @Test
    fun chatWithoutAFinishReasonIsIncompleteAndAnEmptyRelayIsRefused() {
        relayTo("/upstream")
        // Neither chunk has a finish_reason, so the merged reply counts as incomplete and fails
        // with 90002.
        routes["/upstream"] = { sse(chunk("Hel"), chunk("lo")) }
        val results = Results()
        CtHelper.get().chatWithBodyOverseasNew(NetChatBody("q3", 1, ChatRequestBody.Oversea(qId = "q3", stream = false)), results)
        assertEquals("90002 search response incomplete", results.fail.poll(5, TimeUnit.SECONDS))

        // A relay answer with no data field ends the call with 90001.
        routes["/service/botwatch/api/thirdReq"] = { MockResponse().setBody("{\"code\":0}") }
        CtHelper.get().chatWithBodyOverseasNew(NetChatBody("q4", 1, ChatRequestBody.Oversea(qId = "q4")), results)
        assertEquals("90001 data is NULL", results.fail.poll(5, TimeUnit.SECONDS))
        // Neither failed call delivered anything to onSuccess.
        assertTrue(results.success.isEmpty())
    }

    @Test
    fun aChatReplyThatIsNotJsonGivesAnEmptyAnswer() {
        relayTo("/upstream")
        // A body that is not JSON is passed on to ISimpleCallback as an empty string, not as a
        // failure.
        routes["/upstream"] = { MockResponse().setBody("Service busy") }
        val answer = LinkedBlockingQueue<String>()
        CtHelper.get().chatWithBody(ChatRequestBody(ChatRequestBody.Oversea(qId = "q5", mPrompt = "hi")), object : ISimpleCallback {
            override fun onSuccess(data: String) {
                answer.add(data)
            }
        })
        assertEquals("", answer.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun translationPostsTheQueryWithTheDeviceKeys() {
        routes["/dmp/llm/translate-1"] = { MockResponse().setBody("{\"code\":0,\"data\":[{\"data\":\"hallo\"}]}") }
        val result = LinkedBlockingQueue<String>()
        CtHelper.get().translateWithBody(
            QueryBody(listOf(TranslateBody("hello", "en", "de")), "dev1"),
            object : ISimpleCallback {
                override fun onSuccess(data: String) {
                    result.add(data)
                }
            }
        )
        // The callback receives the response body unchanged.
        assertEquals("{\"code\":0,\"data\":[{\"data\":\"hallo\"}]}", result.poll(5, TimeUnit.SECONDS))
        val request = take("/dmp/llm/translate-1")
        assertEquals("ak1", request.requestUrl!!.queryParameter("ak"))
        assertEquals("dev1", request.requestUrl!!.queryParameter("sn"))
        // Each TranslateBody becomes one item of the list array, with its text, its target
        // language under "to" and a type field.
        val item = JSONObject(request.body.readUtf8()).getJSONArray("list").getJSONObject(0)
        assertEquals("hello", item.getString("text"))
        assertEquals("de", item.getString("to"))
        assertEquals(2, item.getInt("type"))
    }

    @Test
    fun aRecognizedSegmentOfTheRunningTaskIsTranslatedToItsStreamTarget() {
        // This socket only has to accept the upgrade so the recognition task can start; it sends
        // nothing.
        routes["/service/asr/iat"] = { MockResponse().withWebSocketUpgrade(object : WebSocketListener() {}) }
        routes["/dmp/llm/translate-1"] = { MockResponse().setBody("{\"code\":0,\"data\":[{\"data\":\"hallo\"}]}") }
        // Streamtrans("en", "de") gives the running task its source and target, and the segment
        // below is translated to that target, "de".
        val body = AiGcBody(parameter = AiGcBody.Parameter(AiGcBody.Streamtrans("en", "de")))
        runBlocking {
            CtHelper.get().startRecognitionTask(body, {}, object : IChatPictureCallback {
                override fun onSuccess(data: List<Pair<String, String>>) = Unit

                override fun onFail(code: Int, error: String) = Unit
            })
        }
        val translated = LinkedBlockingQueue<String>()
        // The handler is built with CtHelper.get(), so it reads the task started above. The
        // segment with text "hello" and index 3 must lead to a translate request and a translated
        // result.
        AnalysisReporter.AsrResultHandler({}, CtHelper.get(), { translated.add(it) }, {})
            .invoke("{\"text\":\"hello\",\"status\":\"0\",\"language\":\"en\",\"index\":3}")

        val item = JSONObject(take("/dmp/llm/translate-1").body.readUtf8()).getJSONArray("list").getJSONObject(0)
        assertEquals("hello", item.getString("text"))
        assertEquals("de", item.getString("to"))
        val result = JSONObject(translated.poll(5, TimeUnit.SECONDS)!!)
        assertEquals("hallo", result.getString("translateText"))
        // The segment's index is carried over into the translated result.
        assertEquals(3, result.getInt("index"))
    }

    @Test
    fun generatedPicturesAreDownloadedAndHandedOnAsPromptAndPath() {
        // For pictures the relay answer passes its header as Authorization.
        relayTo("/images", "Authorization")
        // The returned image URL points at this same server, so the download also goes through the
        // dispatcher.
        routes["/images"] = {
            MockResponse().setBody("{\"data\":[{\"url\":\"${server.url("/img/1.png")}\",\"revised_prompt\":\"a red cat\"}]}")
        }
        routes["/img/1.png"] = { MockResponse().setBody("PNGDATA") }
        val pictures = LinkedBlockingQueue<List<Pair<String, String>>>()
        CtHelper.get().aiImageWithBodyV3(
            ChatPictureRequestBody(ChatPictureRequestBody.ChatOverseasPictureParams(prompts = "cat", imageSize = 512, imageSizeHeight = 512, n = 1)),
            object : IChatPictureCallback {
                override fun onSuccess(data: List<Pair<String, String>>) {
                    pictures.add(data)
                }

                override fun onFail(code: Int, error: String) = throw AssertionError("$code $error")
            }
        )
        val list = pictures.poll(5, TimeUnit.SECONDS)!!
        // Each pair is the revised prompt and a local file path, and the file holds the downloaded
        // bytes.
        assertEquals("a red cat", list.single().first)
        assertEquals("PNGDATA", File(list.single().second).readText())
        val relay = JSONObject(take("/service/botwatch/api/thirdReq").body.readUtf8())
        // The picture relay request has type 2, with the prompt and a width of 512 inside param.
        assertEquals(2, relay.getInt("type"))
        assertEquals("cat", relay.getJSONObject("param").getString("prompt"))
        assertEquals(512, relay.getJSONObject("param").getInt("width"))
    }

    @Test
    fun realTimeRecognitionStartsWithTheModelAndHandsOnEachResult() {
        val frames = LinkedBlockingQueue<String>()
        // Records each text frame and the size of each binary frame. On the FINISH frame it
        // replies with one final result and closes with code 1000.
        routes["/service/asr/realtime"] = {
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    frames.add(text)
                    if (text.contains("FINISH")) {
                        webSocket.send("{\"err_no\":0,\"type\":\"FIN_TEXT\",\"result\":\"hello\"}")
                        webSocket.close(1000, "done")
                    }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    frames.add("audio:" + bytes.size)
                }
            })
        }
        val results = LinkedBlockingQueue<String>()
        val closed = CountDownLatch(1)
        // The model is set before starting because the START frame carries its dev_pid, which the
        // test expects to be 1737 for English.
        CtHelper.get().setAsrModel(AsrModel(AsrLanguage.EN))
        CtHelper.get().startRealTimeAsr(object : IRealTimeCall {
            // Audio is written from onReady; the 640 bytes sent with true must be followed on the
            // socket by a FINISH frame.
            override fun onReady(helper: CtHelper) = helper.writeRealTimeAsrByBytes(ByteArray(640), true)

            override fun onResult(data: String) {
                results.add(data)
            }

            override fun onClose() = closed.countDown()
        })
        // Frames arrive in order: START, then the audio bytes, then FINISH.
        val start = JSONObject(frames.poll(5, TimeUnit.SECONDS)!!)
        assertEquals("START", start.getString("type"))
        assertEquals(1737, start.getJSONObject("data").getInt("dev_pid"))
        assertEquals("audio:640", frames.poll(5, TimeUnit.SECONDS))
        assertEquals("FINISH", JSONObject(frames.poll(5, TimeUnit.SECONDS)!!).getString("type"))
        assertEquals("hello", JSONObject(results.poll(5, TimeUnit.SECONDS)!!).getString("result"))
        // The server's close must reach onClose.
        assertTrue(closed.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun aQuickStopAndStartOfTheMicrophoneEndsTheOldReader() {
        // parked signals that the old reader is inside its first frame callback, resume lets that
        // callback return, and stopped counts the stream's stop event.
        val parked = CountDownLatch(1)
        val resume = CountDownLatch(1)
        val stopped = CountDownLatch(1)
        val oldFrames = AtomicInteger()
        val stream = MicroRecordStream().onEventChange({}, { stopped.countDown() })
        // The old reader's first frame blocks until resume, so stop and the new start both happen
        // while that frame is still running.
        stream.start { if (oldFrames.incrementAndGet() == 1) { parked.countDown(); resume.await() } }
        assertTrue(parked.await(5, TimeUnit.SECONDS))
        // The old reader is inside its first frame while the microphone is toggled off and on.
        stream.stop()
        val newFrame = CountDownLatch(1)
        stream.start { newFrame.countDown() }
        // The old reader is released only after the new start, so it must notice it was stopped
        // and end without delivering another frame.
        resume.countDown()
        try {
            assertTrue(stopped.await(5, TimeUnit.SECONDS))
            // Exactly one frame reached the old callback.
            assertEquals(1, oldFrames.get())
            assertTrue(newFrame.await(5, TimeUnit.SECONDS))
        } finally {
            // Stops the new reader even if an assertion failed.
            stream.stop()
        }
    }
}
