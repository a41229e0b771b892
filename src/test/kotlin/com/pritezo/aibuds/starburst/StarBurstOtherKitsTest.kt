/*
 * Runs the EyeEar and MltCloud kits through the app's method channel against a MockWebServer
 * backend on loopback. setUp publishes the backend's address through the ServerSettings.PROPERTY
 * system property before any test starts the rig. The dispatcher answers login, device lookup,
 * translation, token refresh and the WebSocket upgrade. The EyeEarSession listener plays the chat
 * server and logs every frame it gets in sessionFrames, which the chat test inspects. Each test
 * starts the rig with a kit name, sets a project, then makes Dart calls and waits on the events it
 * listens to.
 */
package com.pritezo.aibuds.starburst

import android.util.Base64
import com.daltenix.tts.ServerSettings
import com.pritezo.aibuds.MyApplication
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** StarBurstChannel's jobs where the server gives the watch's AI to the EyeEar or the MltCloud kit. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class StarBurstOtherKitsTest {
    /**
     * One rig per test; tearDown releases it whichever kit the test started.
     */
    private val rig = AiRig()

    /** Whether the backend knows the device. */
    @Volatile
    private var deviceKnown = true

    /**
     * The backend of both kits on loopback: it logs the app in, knows the device and translates by
     * tagging the text with the target language, in the EyeEar form (one text) or the MltCloud form
     * (a list of texts).
     */
    private val backend = MockWebServer().apply {
        // MockWebServer calls dispatch on its own threads, which is why deviceKnown is volatile.
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val user = JSONObject().put("code", 0).put("data", JSONObject().put("accessKey", "a1").put("refreshKey", "r1"))
                // Routes match on the path alone, with any query string cut off; unknown paths get
                // an empty JSON object.
                return when (request.path!!.substringBefore('?')) {
                    "/service/user/login", "/service/user/regiestr" -> MockResponse().setBody(user.toString())
                    "/service/botwatch/api/queryDevcie" -> if (!deviceKnown) {
                        // With deviceKnown false the lookup answers code 404 and a message, which
                        // the auth test expects to end as auth result 1 and a toast.
                        MockResponse().setBody(JSONObject().put("code", 404).put("msg", "unknown device").toString())
                    } else {
                        // The record's wsUrl is resolved against the server's own address, so an
                        // EyeEar chat connects back to the /ws route below.
                        val record = JSONObject().put("deviceId", "dev1").put("oversea", 1).put("aesKey", "0123456789abcdef")
                            .put("overSeaAk", "ak1").put("azureApiKey", "key1").put("azureArea", "area1")
                            .put("azureConfig", JSONObject().put("ak", "ak1").put("sn", "sn1"))
                            .put("supportFun", JSONObject().put("ai", 1).put("asr", 1).put("face2face", 1).put("mutilmodel", 1))
                            .put("multimodal", JSONObject()).put("wsUrl", request.requestUrl!!.resolve("/ws").toString()).put("wsRefreshType", 3)
                        // NO_WRAP keeps the encoded record on one line inside the data string.
                        val data = Base64.encodeToString(record.toString().toByteArray(), Base64.NO_WRAP)
                        MockResponse().setBody(JSONObject().put("code", 0).put("data", data).toString())
                    }
                    "/dmp/llm/translate-1" -> {
                        // The body tells the two forms apart: a list array is the MltCloud form,
                        // otherwise EyeEar's text and toLang.
                        val body = JSONObject(request.body.readUtf8())
                        val list = body.optJSONArray("list")
                        MockResponse().setBody(
                            if (list == null) {
                                // EyeEar form: one tagged text under data.text; for example,
                                // toLang cn and text good morning give "[cn] good morning", which
                                // the EyeEar test expects for the target zh-CN.
                                JSONObject().put("data", JSONObject().put("text", "[${body.getString("toLang")}] ${body.getString("text")}"))
                            } else {
                                // MltCloud form: each list item's to and text become one tagged
                                // entry, in the same order; the MltCloud test expects "[zh] good
                                // morning" for the same target.
                                val items = (0 until list.length()).map { list.getJSONObject(it) }
                                    .map { JSONObject().put("data", "[${it.getString("to")}] ${it.getString("text")}") }
                                JSONObject().put("code", 0).put("data", JSONArray(items))
                            }.toString(),
                        )
                    }
                    "/service/botwatch/api/refreshWsToken" ->
                        MockResponse().setBody(JSONObject().put("code", 0).put("data", JSONObject().put("wsToken", "t1").put("wsExpriceTime", 1L)).toString())
                    "/ws" -> MockResponse().withWebSocketUpgrade(EyeEarSession())
                    else -> MockResponse().setBody("{}")
                }
            }
        }
    }

    /** Frames that the EyeEar chat sessions received. */
    private val sessionFrames = CopyOnWriteArrayList<JSONObject>()

    /** The EyeEar chat session: it answers typed text by repeating it. */
    private inner class EyeEarSession : WebSocketListener() {
        // Each frame is logged before it is answered, so sessionFrames.size counts the current
        // frame too.
        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = JSONObject(text)
            sessionFrames += frame
            when (frame.getString("type")) {
                "session.create" -> webSocket.send(JSONObject().put("type", "session.created").put("session_id", "e1").toString())
                "input_text.submit" -> {
                    val typed = frame.getJSONObject("payload").getJSONObject("parameters").getString("text")
                    // With session.create as frame 1, the first submit is frame 2 and gets the id
                    // r2; each later submit gets a new id.
                    val id = "r${sessionFrames.size}"
                    // The created, delta and done frames share one response_id, and the delta
                    // carries the whole echoed reply.
                    val created = JSONObject().put("type", "response.created").put("response_id", id).put("text", typed)
                    // "louder" is a command to the device.
                    if (typed == "louder") created.put("intent", """[{"type":"command","params":{"name":"increase_volume_default"}}]""")
                    webSocket.send(created.toString())
                    webSocket.send(JSONObject().put("type", "response.text.delta").put("response_id", id).put("delta", "You typed $typed.").toString())
                    webSocket.send(JSONObject().put("type", "response.text.done").put("response_id", id).toString())
                }
                "session.close" -> webSocket.close(1000, "bye")
            }
        }
    }

    @Before
    fun setUp() {
        // The backend starts first so that its URL exists when the property is set.
        backend.start()
        System.setProperty(ServerSettings.PROPERTY, backend.url("/").toString())
    }

    @After
    fun tearDown() {
        rig.release()
        // The rig is released before the backend shuts down; the property is cleared because a
        // system property outlives this test class in the JVM.
        backend.shutdown()
        System.clearProperty(ServerSettings.PROPERTY)
    }

    private fun translate(dart: com.pritezo.aibuds.Dart): String {
        // Listening starts before the call, so the translation event cannot arrive unheard.
        val translated = dart.listen("aiTranslate")
        assertNull(dart.call("translateByText", mapOf("text" to "good morning", "fromLan" to "en-US", "targetLan" to "zh-CN")).errorCode)
        assertTrue(dart.await { translated.isNotEmpty() })
        return JSONObject(translated.last() as String).getString("translateResult")
    }

    @Test
    fun eyeEarKitTranslatesAndTakesIntentRepliesOnlyInAChat() {
        // A kit name passed to rig.start picks the kit; EyeEar reports kit type 1.
        val dart = rig.start("eye_ear")
        assertEquals(1, dart.call("getAiKitType").value)
        rig.setProject()
        assertEquals("[cn] good morning", translate(dart))
        // The EyeEar kit plays an intent's reply only within a chat's session.
        assertEquals(false, dart.call("playAIChatIntentReply", mapOf("requestId" to "r1", "text" to "ok")).value)
    }

    @Test
    fun eyeEarChatIsInTheChosenLanguageTakesTypedTextAndPlaysACommandsReplyOnce() {
        val dart = rig.start("eye_ear")
        rig.setProject()
        val chat = dart.listen("aiChat")
        // The chosen language must reach the session: the first frame the server got is checked
        // for fr-FR.
        val start = dart.call("startMultiAIChat", mapOf("startupId" to "e1", "language" to "fr-FR"))
        rig.startServices()
        assertNull(start.errorCode)
        // Sending is retried inside the await until a session frame exists and the call returns
        // true; the spaces around hello are dropped, since the echo reads "You typed hello."
        assertTrue(dart.await { sessionFrames.isNotEmpty() && dart.call("sendAIChatText", mapOf("text" to " hello ")).value == true })
        assertTrue(sessionFrames.first().toString(), sessionFrames.first().toString().contains("fr-FR"))
        assertTrue("$chat", dart.await { chat.any { JSONObject(it as String).optString("answer") == "You typed hello." } })
        // A command's reply is played once, for the request that the command came with.
        assertEquals(true, dart.call("sendAIChatText", mapOf("text" to "louder")).value)
        // The reply to louder carries the increase_volume_default command, which reaches Flutter
        // as intentType volume.up with a requestId.
        assertTrue("$chat", dart.await { chat.any { JSONObject(it as String).optString("intentType") == "volume.up" } })
        val requestId = chat.map { JSONObject(it as String) }.first { it.optString("intentType") == "volume.up" }.getString("requestId")
        val reply = mapOf("requestId" to requestId, "text" to "Louder now", "lang" to "en-US")
        // The first reply for that requestId plays and answers true; the same reply again answers
        // false.
        assertEquals(true, dart.call("playAIChatIntentReply", reply).value)
        assertEquals(false, dart.call("playAIChatIntentReply", reply).value)
        dart.call("stopMultiAIChat")
    }

    @Test
    fun aDeviceTheBackendDoesNotKnowFailsTheAuthWithAToast() {
        // Set before the start, so the dispatcher's next device lookup fails.
        deviceKnown = false
        val dart = rig.start("eye_ear")
        val auth = dart.listen("authResult")
        val reply = dart.call("setProjectId", mapOf("projectId" to "p1", "startupId" to "s1"))
        assertTrue(dart.await { reply.answered && auth.contains(1) })
        assertEquals(1, dart.call("getAuthResult").value)
        // ShadowToast keeps the latest toast's text, which must be the app's auth-failure message.
        assertEquals("鉴权失败,请重新连接", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mltCloudKitTranslatesAndRefusesASummary() {
        val dart = rig.start("mlt_cloud")
        // MltCloud reports kit type 3 and tags the translation with zh for the same zh-CN target.
        assertEquals(3, dart.call("getAiKitType").value)
        rig.setProject()
        assertEquals("[zh] good morning", translate(dart))
        val summary = dart.listen("summary")
        assertNull(dart.call("summary", mapOf("text" to "We met.", "fromLan" to "en-US")).errorCode)
        assertTrue(dart.await { summary.isNotEmpty() })
        // The call itself returns no error code; the refusal arrives as a single error:ERROR event
        // on the summary channel.
        assertEquals(listOf("error:ERROR"), summary)
    }
}
