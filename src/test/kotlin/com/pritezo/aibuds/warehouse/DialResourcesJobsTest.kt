/*
 * Tests the dial-resource job against a MockWebServer that plays the cloud. Each test connects a
 * watch with GUI dials, asks Dart for resources, and then checks two things: what the server
 * received, and what came back to Dart. The dispatcher answers the custom-GUI path with a JSON
 * list of one dial whose single component points at a cover image on the same server. It serves
 * the cover's bytes for that image and a 404 for anything else. The server's base address is
 * published as the system property wearkit.dial.server. Teardown clears that property and the
 * SDK's dial-API switch, because both are process-wide and would carry into later tests.
 */
package com.pritezo.aibuds.warehouse

import android.net.Uri
import com.pritezo.aibuds.MyApplication
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.FcSDK
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The cloud's dial styles for the watch, asked of a server on this machine, their covers kept on the phone. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class DialResourcesJobsTest : WatchStart() {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server, started in setup
     * and shut down in teardown.
     */
    private val server = MockWebServer()
    /**
     * The byte values wrap past 127, so the 700 bytes are not all alike and a byte-exact
     * comparison catches a truncated or reordered cover.
     */
    private val cover = ByteArray(700) { it.toByte() }
    /**
     * The dispatcher reads this on the server's thread while tests write it on the test thread,
     * hence volatile. 0 makes the cloud accept, and any other value is sent as the refusal code.
     */
    @Volatile private var errorCode = 0

    @Before
    fun startTheCloud() {
        // The reply is built on each request, so it picks up the current errorCode and URLs that
        // carry the server's real port.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/public/dial/customgui" -> MockResponse().setBody(JSONObject(mapOf("errorCode" to errorCode, "data" to listOf(
                    mapOf("binUrl" to server.url("/bin/t1.bin").toString(), "binSize" to 10, "components" to listOf(
                        mapOf("urls" to listOf(server.url("/img/c1.png").toString()), "width" to 100, "height" to 60, "positionY" to 100),
                    )),
                ))).toString())
                "/img/c1.png" -> MockResponse().setBody(Buffer().write(cover))
                else -> MockResponse().setResponseCode(404)
            }
        }
        // The server is started before the property is set, so the published URL names the port it
        // listens on.
        server.start()
        // The dial requests then arrive at this server with paths such as /public/dial/customgui
        // or /v2/dial/getCustomDial.
        System.setProperty("wearkit.dial.server", server.url("/").toString())
    }

    @After
    fun stopTheCloud() {
        // theNewerDialApiAsksItsOwnEndpoint turns this static switch on through
        // updateDialApiVersion, and without this reset it would stay on for every later test in
        // the same JVM.
        FcSDK.DIAL_API_COMPAT_MIGRATE = false
        System.clearProperty("wearkit.dial.server")
        server.shutdown()
    }

    /** A watch with GUI dials (286) of model [project], LCD 3, dial tool 1.5.0. */
    private fun connectGuiWatch(project: Byte) {
        // This is the canned reply to the dial query 2/0x52, giving the LCD 3, tool 1.5.0 watch of
        // the doc comment. The cloud request is later checked for those two values.
        watch.answer(2, 0x52) { listOf(FcProtocolPacket(2, 0x53, byteArrayOf(3, 1, 5, 0, 0, 1, 0, 1, 1, 1, 0))) }
        // Feature 286 marks GUI dials, and byte 5 of the device info is overwritten with the
        // model. The three tests use distinct models (0x21, 0x22, 0x23), so an answer cached for
        // one model does not serve another.
        connect(deviceInfo(263, 286) { it[5] = project })
        // The dials read first: the watch's screen (from LCD 3) is known from then on.
        dart.call("requestDials")
    }

    /**
     * The resource request goes out over HTTP and answers later, so the reply is awaited for up to
     * 10000 ms before it is returned.
     */
    private fun requestResources() = dart.call("requestResources").also { reply -> dart.await(10000) { reply.answered } }

    @Test
    fun coversAreFetchedOnceAndKeptAsLocalFiles() {
        connectGuiWatch(0x21)
        val reply = requestResources()
        // takeRequest returns the first recorded request, the custom-GUI query, whose JSON body
        // carries the screen, the tool version and the platform.
        val asked = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals(listOf(3, "1.5.0", "gui"), listOf(asked.getInt("lcd"), asked.getString("toolVersion"), asked.getString("platform")))
        val resources = JSONObject(reply.value as String)
        val first = resources.getJSONArray("cover").getJSONObject(0)
        // The cover comes back as a file URI, and its path is opened to prove the bytes were
        // written on the phone rather than only referenced on the server.
        val local = File(Uri.parse(first.getString("uri")).path!!)
        assertArrayEquals(cover, local.readBytes())
        // size is the downloaded length, 700, not the binSize of 10 in the server's JSON.
        assertEquals(700, first.getInt("size"))
        assertEquals(0, resources.getJSONObject("styleCover").length())
        // Within ten minutes the same watch model gets the same answer without asking again.
        val count = server.requestCount
        // The whole JSON string must match, and the request count must not grow: the second call
        // neither asks for the list nor downloads the cover again.
        assertEquals(reply.value, requestResources().value)
        assertEquals(count, server.requestCount)
    }

    @Test
    fun theNewerDialApiAsksItsOwnEndpoint() {
        connectGuiWatch(0x23)
        // This flips the SDK's global switch, which teardown clears again, and moves the query to
        // the v2 endpoint with its own field names.
        dart.call("updateDialApiVersion", mapOf("mode" to true))
        requestResources()
        val asked = server.takeRequest()
        assertEquals("/v2/dial/getCustomDial", asked.path)
        val json = JSONObject(asked.body.readUtf8())
        // The same LCD 3 and gui platform reach the v2 body under snake_case names.
        assertEquals(listOf(3, 0, "gui"), listOf(json.getInt("lcd_number"), json.getInt("has_component"), json.getString("platform_type")))
    }

    @Test
    fun aRefusalOfTheCloudIsAnError() {
        // This is set before connecting, so the one list reply the server gives in this test
        // carries the refusal.
        errorCode = 3
        connectGuiWatch(0x22)
        val reply = requestResources()
        // A non-zero errorCode from the cloud reaches Dart as error code "-1", with a message that
        // names errorCode.
        assertEquals("-1", reply.errorCode)
        assertTrue(reply.errorMessage!!.contains("errorCode"))
    }
}
