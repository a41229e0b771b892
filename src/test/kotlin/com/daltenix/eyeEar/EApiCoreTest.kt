/*
 * Runs EApiCore against one MockWebServer whose dispatcher answers from a path table and records
 * every request in a queue. setUp points ServerSettings.PROPERTY at the server's root and runs
 * initCore. It then takes the login, device query, registration and upload requests in that order
 * and clears the queue, so each test sees its own traffic. Tests add routes before calling
 * EApiCore, wait on queues their callbacks fill, then use take to check what was sent. A path with
 * no route gets an empty JSON object.
 */
package com.daltenix.eyeEar

import android.util.Base64
import cn.hutool.crypto.digest.MD5
import com.daltenix.eyeEar.apis.EApiCore
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.data.NetChatBody
import com.daltenix.eyeEar.data.NetChatBodyParam
import com.daltenix.eyeEar.data.RecognitionImageBodyV2
import com.daltenix.eyeEar.data.Session
import com.daltenix.eyeEar.data.SessionParameters
import com.daltenix.eyeEar.data.SessionPayload
import com.daltenix.eyeEar.data.SimultaneousInterpretationV5Request
import com.daltenix.eyeEar.data.TextToImageBody
import com.daltenix.eyeEar.data.TranslateBody
import com.daltenix.eyeEar.helpers.HoinetHelper
import com.daltenix.eyeEar.interfaces.IAbaseSmart
import com.daltenix.eyeEar.interfaces.IPollingEvent
import com.daltenix.eyeEar.interfaces.IResultCallback
import com.daltenix.eyeEar.types.MGVADState
import com.daltenix.tts.ServerSettings
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The EApiCore jobs against a loopback server that plays the backend, the relay, the upstream services and the session socket. */
@RunWith(RobolectricTestRunner::class)
class EApiCoreTest {
    /**
     * Started in setUp and shut down in tearDown, so each test gets a fresh server and port.
     */
    private val server = MockWebServer()
    /**
     * Holds every request in arrival order; take drains it.
     */
    private val requests = LinkedBlockingQueue<RecordedRequest>()
    /**
     * Keyed by path without the query string, matching how dispatch looks it up; a test may add or
     * replace an entry before its call.
     */
    private val routes = mutableMapOf<String, (RecordedRequest) -> MockResponse>()
    /**
     * Kept from setUp for the signing test, because the request queue is cleared after init.
     */
    private lateinit var login: RecordedRequest
    private lateinit var queryDevice: RecordedRequest

    /**
     * Base64 without line breaks over the JSON text; the device record and the relay reply carry
     * their data fields in this form here.
     */
    private fun encoded(json: JSONObject) = Base64.encodeToString(json.toString().toByteArray(), Base64.NO_WRAP)

    private fun ok(json: JSONObject) = MockResponse().setBody(json.toString())

    /**
     * The login, registration and token refresh replies share this shape: code 0, and data with
     * accessKey and refreshKey.
     */
    private fun user(access: String, refresh: String) =
        ok(JSONObject().put("code", 0).put("data", JSONObject().put("accessKey", access).put("refreshKey", refresh)))

    /**
     * Returns the next request whose path starts with path, waiting up to 5 s for each one.
     * Requests before it are dropped, so takes must follow the order in which requests arrive.
     * Fails when nothing comes within 5 s.
     */
    private fun take(path: String): RecordedRequest {
        while (true) {
            val r = requests.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no request to $path")
            if (r.path!!.startsWith(path)) return r
        }
    }

    /**
     * A result expected within 5 s; throwing here keeps a missing callback from hanging the test.
     */
    private fun <T> LinkedBlockingQueue<T>.next(): T = poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no result")

    /** The relay (/thirdReq) answers with the upstream address, header and body, encoded in its data field. */
    private fun relayTo(path: String) {
        // The header keys are passed as the relay names them, yet the chat test expects the
        // upstream to get api-key while the long ASR upload gets api_key.
        val direct = JSONObject().put("url", server.url(path).toString())
            .put("header", JSONObject().put("api_key", "secret").put("content_type_2", "application/json"))
            .put("body", "{\"messages\":[]}")
        // Every relay call gets this same reply, whatever it asked for.
        routes["/service/botwatch/api/thirdReq"] = { ok(JSONObject().put("data", encoded(direct))) }
    }

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                // Query strings are cut off before the lookup, so a route matches with any
                // parameters; the default body is {}.
                return routes[request.path!!.substringBefore('?')]?.invoke(request) ?: MockResponse().setBody("{}")
            }
        }
        server.start()
        // The property holds the loopback root and is cleared again in tearDown.
        System.setProperty(ServerSettings.PROPERTY, server.url("/").toString())
        // In the device record, oversea 1 is what initCore reports on success. azureConfig's ak
        // and sn show up later as query parameters. wsRefreshType 3 is sent with the socket token
        // refresh, and mluo supplies the v5 socket address and its JWT.
        val record = JSONObject().put("deviceId", "dev1").put("oversea", 1)
            .put("azureApiKey", "key1").put("azureArea", "area1")
            .put("azureConfig", JSONObject().put("ak", "ak1").put("sn", "sn1"))
            .put("aesKey", "0123456789abcdef")
            .put("supportFun", JSONObject().put("ai", 1).put("asr", 1).put("face2face", 1).put("imageTranslation", 1).put("mutilmodel", 1).put("simultaneous", 1))
            .put("multimodal", JSONObject()).put("wsUrl", server.url("/ws").toString()).put("wsRefreshType", 3)
            .put("mluo", JSONObject().put("enable", true).put("jwtToken", "jwt").put("wsUrl", server.url("/v5").toString()))
        routes["/service/user/login"] = { user("a1", "r1") }
        routes["/service/user/regiestr"] = { user("a2", "r2") }
        routes["/service/botwatch/api/queryDevcie"] = { ok(JSONObject().put("code", 0).put("data", encoded(record))) }
        val done = CountDownLatch(1)
        var oversea = -1
        // The fail callback throws so a failed init stops the test, and the latch waits up to 10 s
        // for success.
        EApiCore.get().initCore(InitBody(macAddress = "AABB", appKey = "ch1", functionType = "2", appId = "app"), onSuccess = {
            oversea = it
            done.countDown()
        }, onFail = { throw AssertionError(it) })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // 1 is the oversea value from the device record.
        assertEquals(1, oversea)
        login = take("/service/user/login")
        queryDevice = take("/service/botwatch/api/queryDevcie")
        // After init the device registers its user, whose keys sign the later requests.
        take("/service/user/regiestr")
        // The upload request also comes out of init and has to be taken for the order to hold.
        take("/thrid/app/stsUpload")
        // Whatever else init sent is discarded.
        requests.clear()
    }

    @After
    fun tearDown() {
        System.clearProperty(ServerSettings.PROPERTY)
        server.shutdown()
    }

    @Test
    fun initSignsLoginByTheAppAndTheDeviceQueryByTheUser() {
        val timestamp = login.getHeader("timestamp")!!
        val body = login.body.readUtf8()
        assertEquals("AAAAAA5", JSONObject(body).getString("name"))
        // The sign header is the MD5 hex of the body text, then the timestamp header, then the
        // appKey ch1, joined in that order.
        assertEquals(MD5.create().digestHex(body + timestamp + "ch1"), login.getHeader("sign"))
        // a1 is the access key from the login reply, so the device query is made as the logged-in
        // user.
        assertEquals("Bearer a1", queryDevice.getHeader("Authorization"))
        val query = JSONObject(queryDevice.body.readUtf8())
        assertEquals("AABB", query.getString("mac"))
        // The field names mac and channle are checked exactly as the server receives them.
        assertEquals("ch1", query.getString("channle"))
    }

    @Test
    fun translationIsSentWithTheDeviceAkSnAndItsReplyHandedOn() {
        // The reply reaches the callback as raw JSON text, which is parsed below.
        routes["/dmp/llm/translate-1"] = { ok(JSONObject().put("data", JSONObject().put("text", "你好"))) }
        val results = LinkedBlockingQueue<String>()
        EApiCore.get().translateOverseas(TranslateBody("hello", "en", "zh")) { results.add(it) }
        assertEquals("你好", JSONObject(results.next()).getJSONObject("data").getString("text"))
        val request = take("/dmp/llm/translate-1")
        // ak1 and sn1 come from the record's azureConfig.
        assertEquals("ak1", request.requestUrl!!.queryParameter("ak"))
        assertEquals("sn1", request.requestUrl!!.queryParameter("sn"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals("hello", body.getString("text"))
        assertEquals("zh", body.getString("toLang"))
    }

    @Test
    fun anExpiredUserKeyIsRefreshedOnceAndTheRequestRepeated() {
        var calls = 0
        // The first call fails with 401 and every later one succeeds, so exactly one refresh is
        // expected.
        routes["/thrid/youdao/photo-translate"] = {
            if (calls++ == 0) MockResponse().setResponseCode(401)
            else ok(JSONObject().put("code", 200).put("success", true).put("data", JSONObject().put("ok", true).put("targetLanguage", "zh-CHS")))
        }
        routes["/service/user/refreshToken"] = { user("a3", "r3") }
        val results = LinkedBlockingQueue<Any>()
        EApiCore.get().translateImageV2(RecognitionImageBodyV2("aW1n"), { results.add(it) }, { results.add("error $it") })
        val data = results.next() as com.daltenix.eyeEar.data.PhotoTranslateData
        assertEquals("zh-CHS", data.targetLanguage)
        // The first attempt carries a2, from the registration that followed init, not a1 from the
        // login.
        assertEquals("Bearer a2", take("/thrid/youdao/photo-translate").getHeader("Authorization"))
        // The refresh sends r2, the refresh key that came with a2.
        assertEquals("r2", take("/service/user/refreshToken").requestUrl!!.queryParameter("refreshKey"))
        // The repeated request carries a3 from the refresh reply.
        assertEquals("Bearer a3", take("/thrid/youdao/photo-translate").getHeader("Authorization"))
    }

    @Test
    fun streamedChatLinesReachTheCallerWithTheirRequestId() {
        relayTo("/upstream")
        routes["/upstream"] = {
            MockResponse().setBody("data: {\"delta\":\"He\"}\n\ndata: {\"delta\":\"llo\"}\n\ndata: [DONE]\n\n")
        }
        val lines = LinkedBlockingQueue<String>()
        EApiCore.get().chatWithBodyOverseasNew(NetChatBody("q1", 1, NetChatBodyParam(stream = true, prompt = "hi")), object : IResultCallback {
            override fun onSuccess(json: String?) {
                lines.add(json!!)
            }

            override fun onFail(code: Int?, error: String?) {
                lines.add("fail $code $error")
            }
        })
        // Each data line reaches onSuccess as a JSON object of its own.
        assertEquals("He", JSONObject(lines.next()).getString("delta"))
        val second = JSONObject(lines.next())
        assertEquals("llo", second.getString("delta"))
        // The request id q1 is added to the line as qid.
        assertEquals("q1", second.getString("qid"))
        // Nothing follows the two deltas within 300 ms, neither a third line for [DONE] nor a
        // failure.
        assertEquals(null, lines.poll(300, TimeUnit.MILLISECONDS))
        val relay = take("/service/botwatch/api/thirdReq")
        assertEquals("ak1", relay.requestUrl!!.queryParameter("ak"))
        // The relay is asked with ak as a query parameter and the request id in its body.
        assertEquals("q1", JSONObject(relay.body.readUtf8()).getString("requestId"))
        val upstream = take("/upstream")
        assertEquals("secret", upstream.getHeader("api-key"))
        // The upstream gets the relay's body unchanged.
        assertEquals("{\"messages\":[]}", upstream.body.readUtf8())
    }

    @Test
    fun aFinishedTranscriptionTaskHandsItsDocumentsToTheListener() {
        // These replies are read as strings, so each carries its JSON as a JSON string.
        fun text(json: JSONObject) = MockResponse().setBody(JSONObject.quote(json.toString()))
        // With status 2 and both URLs set, the listener gets one JSON with the transcription under
        // first and the summary under second.
        routes["/thrid/app/getTaskInfo"] = {
            text(JSONObject().put("taskId", "t1").put("status", 2)
                .put("transcriptionUrl", server.url("/transcription").toString())
                .put("summarizationUrl", server.url("/summary").toString()))
        }
        routes["/transcription"] = { text(JSONObject().put("text", "hello")) }
        routes["/summary"] = { text(JSONObject().put("summary", "greeting")) }
        val results = LinkedBlockingQueue<String>()
        val listener = object : IPollingEvent {
            override fun onEvent(result: String) {
                results.add(result)
            }
        }
        EApiCore.get().addPollingEvent(listener)
        HoinetHelper.get().addTaskId("t1")
        val result = results.poll(10, TimeUnit.SECONDS)
        // The listener is removed once the result is in, so it is not left registered on the
        // object that EApiCore.get() returns.
        EApiCore.get().removePollingEvent(listener)
        assertEquals("hello", JSONObject(result!!).getJSONObject("first").getString("text"))
        assertEquals("greeting", JSONObject(result).getJSONObject("second").getString("summary"))
    }

    @Test
    fun serverErrorsReachTheCallerAsTheirCodes() {
        relayTo("/asr")
        routes["/asr"] = { MockResponse().setResponseCode(500).setBody("boom") }
        val errors = LinkedBlockingQueue<Pair<String, Int>>()
        val audio = File.createTempFile("long", ".wav").apply { writeBytes(ByteArray(64)) }
        // Both callbacks feed the same queue, with success paired with code 0, so a wrong outcome
        // shows up as a mismatch.
        EApiCore.get().longFileAsrOverseas(null, audio.path, 3, "t1", { errors.add(it to 0) }) { message, code -> errors.add(message to code) }
        // The HTTP status and response body are embedded in the message, and the code is 90000.
        assertEquals("长音频转写 HTTP 500: boom" to 90000, errors.next())
        // The upload carries the first header that the relay named.
        assertEquals("secret", take("/asr").getHeader("api_key"))

        // The token route has the appKey ch1 in its path, and its deviceToken t1 is what the
        // generation request is sent with.
        routes["/thrid/textToImage/token/ch1"] = {
            ok(JSONObject().put("code", 200).put("data", JSONObject().put("deviceToken", "t1").put("expiresIn", 7200)))
        }
        routes["/thrid/textToImage/v1/models/tti"] = {
            MockResponse().setResponseCode(400).addHeader("X-Request-Id", "r9")
                .setBody(JSONObject().put("code", 4001).put("msg", "bad prompt").toString())
        }
        EApiCore.get().textToImage(TextToImageBody(prompt = "cat", style = "油画风格"), { errors.add("ok" to 0) }) { message, code ->
            errors.add(message to code)
        }
        // The message is built from the server's msg and its X-Request-Id header, and the code
        // handed on is the JSON code 4001, not the HTTP 400.
        assertEquals("bad prompt（Request ID：r9）" to 4001, errors.next())
        assertEquals("Bearer t1", take("/thrid/textToImage/v1/models/tti").getHeader("Authorization"))
    }

    @Test
    fun aSessionRefreshesItsTokenThenCarriesTextAndReplies() {
        // The socket token tok2 comes back with an expiry of 1.
        routes["/service/botwatch/api/refreshWsToken"] = {
            ok(JSONObject().put("code", 0).put("data", JSONObject().put("wsToken", "tok2").put("wsExpriceTime", 1L)))
        }
        val received = LinkedBlockingQueue<String>()
        routes["/ws"] = {
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    received.add(text)
                    when (JSONObject(text).getString("type")) {
                        "session.create" -> webSocket.send(JSONObject().put("type", "session.created").put("session_id", "s1").toString())
                        "input_text.submit" -> {
                            webSocket.send(JSONObject().put("type", "input_audio_buffer.speech_started").toString())
                            webSocket.send(byteArrayOf(1, 2, 3).toByteString())
                            webSocket.send(JSONObject().put("type", "response.text.done").put("text", "answer").toString())
                        }
                        "session.close" -> webSocket.close(1000, "bye")
                    }
                }
            })
        }
        val events = LinkedBlockingQueue<String>()
        // The ext map goes in here and comes out in session.create as a JSON string.
        EApiCore.get().createSession("cfg", null, mapOf("k" to "v"), object : IAbaseSmart {
            override fun locationAction() = null
            override fun addressAction() = null
            override fun onVADStateChanged(state: MGVADState, secondTimestamp: Long) { events.add("vad $state") }
            override fun onVADCompleted() {}
            override fun onMessage(jsonText: String) { events.add("message " + JSONObject(jsonText).getString("type")) }
            override fun onMessageFinished(summaryText: String?) { events.add("finished " + JSONObject(summaryText!!).getString("text")) }
            override fun onAudioData(data: ByteArray) { events.add("audio ${data.size}") }
            override fun onAudioDataFinished(summaryText: String?) {}
            override fun onIntentionAction(type: String, intentionValue: String) {}
            override fun onClosed(code: Int, reason: String) { events.add("closed $code") }
            override fun onFailure(code: Int, reason: String) { events.add("failure $code $reason") }
        })
        // session.created reaches onMessage before any other event.
        assertEquals("message session.created", events.next())
        // The refresh carries wsRefreshType 3, the value from the device record.
        assertEquals("3", take("/service/botwatch/api/refreshWsToken").requestUrl!!.queryParameter("wsRefreshType"))
        val create = JSONObject(received.next())
        assertEquals("tok2", create.getString("token"))
        assertEquals("cfg", create.getString("config_code"))
        // ext arrives as a string that holds JSON, hence the second parse.
        assertEquals("v", JSONObject(create.getString("ext")).getString("k"))
        assertTrue(EApiCore.get().sessionIsCreated())

        // The submit carries s1, the session id sent back in session.created.
        EApiCore.get().requestToRespond(Session(type = "input_text.submit", payload = SessionPayload("chat", SessionParameters(text = "hi"))))
        val submit = JSONObject(received.next())
        assertEquals("s1", submit.getString("session_id"))
        assertEquals("hi", submit.getJSONObject("payload").getJSONObject("parameters").getString("text"))
        // The server's three replies come back in order: a VAD start, an audio chunk of 3 bytes,
        // then a finished message with the reply text.
        assertEquals("vad MGVADStateSpeechStart", events.next())
        assertEquals("audio 3", events.next())
        assertEquals("finished answer", events.next())

        // Stopping sends session.close, the server closes with 1000, and onClosed reports that
        // code.
        EApiCore.get().stopSession(Session())
        assertEquals("session.close", JSONObject(received.next()).getString("type"))
        assertEquals("closed 1000", events.next())
    }

    @Test
    fun v5InterpretationSendsFramedAudioAndHandsOnTranslationsAndSpeech() {
        val received = LinkedBlockingQueue<Any>()
        // The handshake's Authorization header is queued first, then every text message as JSON
        // and every binary frame as a ByteString.
        routes["/v5"] = { request ->
            received.add(request.getHeader("Authorization")!!)
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    received.add(JSONObject(text))
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    received.add(bytes)
                    // Each binary frame the server gets is answered with a final translation for
                    // seq 0, a 26-byte speech frame and session.end.
                    webSocket.send(
                        JSONObject().put("type", "translation").put("final", true).put("seq", 0)
                            .put("text", "hello").put("sourceText", "你好").toString()
                    )
                    // The speech frame is W, F, 2, 1, then int 7, long 0, int 5 and int 2 in
                    // big-endian order, then the two audio bytes 9, 9: a 24-byte header plus 2.
                    val speech = ByteBuffer.allocate(26).put('W'.code.toByte()).put('F'.code.toByte()).put(2).put(1)
                        .putInt(7).putLong(0).putInt(5).putInt(2).put(9).put(9).array()
                    webSocket.send(speech.toByteString())
                    webSocket.send(JSONObject().put("type", "session.end").toString())
                }
            })
        }
        val events = LinkedBlockingQueue<String>()
        val taskId = EApiCore.get().startSimultaneousInterpretationV5(
            SimultaneousInterpretationV5Request("zh-CN", "en-US", enableTts = true),
            onResultAudioBytes = { _, _, _, _ -> },
            onError = { events.add("error $it") },
            onTranslated = { status, translations, _, seq, source -> events.add("$status $translations $seq $source") },
            onFinish = { events.add("finish") },
            onTtsChunk = { bytes, _, seq, last -> events.add("tts ${bytes.toList()} $seq $last") },
        )
        // Bearer jwt is the mluo jwtToken from the device record.
        assertEquals("Bearer jwt", received.next())
        val start = received.next() as JSONObject
        assertEquals("session.start", start.getString("type"))
        assertEquals("en-US", start.getString("targetLanguage"))
        // Four audio bytes go out as one binary frame.
        EApiCore.get().writeSimultaneousInterpretationV5(byteArrayOf(1, 2, 3, 4), false, taskId)
        val frame = (received.next() as ByteString).toByteArray()
        // Client frames open with W, F, 2 and 0, where the server's speech frame had 1 in the
        // fourth byte.
        assertEquals(listOf('W'.code.toByte(), 'F'.code.toByte(), 2.toByte(), 0.toByte()), frame.take(4))
        // Offset 20 holds the payload length as a big-endian int, 4 here; the speech frame has 2,
        // its own payload length, at the same offset.
        assertEquals(4, ByteBuffer.wrap(frame, 20, 4).int)
        // The audio follows the 24-byte header unchanged.
        assertEquals(listOf<Byte>(1, 2, 3, 4), frame.drop(24))
        // The translation comes back as status TranslatedSpeech, a map from target language to
        // text, seq 0 and the source text.
        assertEquals("TranslatedSpeech {en-US=hello} 0 你好", events.next())
        // The speech frame's int 7 is handed on as the seq, and its two trailing bytes as the
        // chunk, with last true.
        assertEquals("tts [9, 9] 7 true", events.next())
        // session.end arrives as onFinish.
        assertEquals("finish", events.next())
    }
}
