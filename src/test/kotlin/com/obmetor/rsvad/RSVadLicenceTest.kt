/*
 * Checks that RSVad stays off when the licence server refuses activation. A MockWebServer answers
 * every request with 401, and its URL reaches the SDK through the "rsvad.license.server" system
 * property. RSVad.init then runs with a key while the test drains the main looper until a callback
 * arrives. The test expects a single failure, 4003 ERROR_INVALID_KEY, then no readiness, 0 from
 * acceptwaveform and no stored licence. Last, it checks the one recorded request: its path, the
 * bearer header built from the key, and the license_modules field.
 */
package com.obmetor.rsvad

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.obmetor.rsvad.verify.LicenseStorageManager
import com.obmetor.rsvad.verify.SDKLicenseManager
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class RSVadLicenceTest {
    @Test
    fun refusedLicenceLeavesTheVadOff() {
        // The licence server's stand-in refuses every request.
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setResponseCode(401).setBody("""{"code":401,"msg":"licence refused"}""")
        }
        server.start()
        // removeSuffix("/") drops the trailing slash of the server URL, so appending
        // "/api/v1/license/request" gives a single slash.
        System.setProperty("rsvad.license.server", server.url("/").toString().removeSuffix("/"))
        try {
            // An activation that an earlier test's start left pending (the sandbox keeps the singleton) is let go.
            SDKLicenseManager.getInstance(RuntimeEnvironment.getApplication()).cancelActivation()
            val results = CopyOnWriteArrayList<String>()
            RSVad.init(RuntimeEnvironment.getApplication(), "some-key", Config(), object : InitCallback {
                override fun onSuccess(sceneType: Int, info: Any?) { results.add("success") }
                override fun onFailure(code: Int, msg: String?) { results.add("$code $msg") }
            })
            // Waits up to ten seconds. Each pass runs pending main-looper tasks and sleeps 5 ms,
            // so callbacks posted to the main thread are delivered.
            val end = System.currentTimeMillis() + 10_000
            while (results.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            // The list must hold the failure alone; a success or a second callback would change
            // it.
            assertEquals(listOf("4003 ERROR_INVALID_KEY"), results)
            assertFalse(RSVad.isReady())
            // A frame of 480 samples, each 8000, still gives 0 while no licence is held.
            assertEquals(0, RSVad.acceptwaveform(ShortArray(480) { 8000 }))
            // The refusal leaves nothing saved in licence storage.
            assertNull(LicenseStorageManager.getInstance().loadLicense())

            val request = server.takeRequest()
            assertEquals("/api/v1/license/request", request.path)
            assertEquals("Bearer some-key", request.getHeader("Authorization"))
            assertEquals("asr", JSONObject(request.body.readUtf8()).getString("license_modules"))
        } finally {
            // Clearing the property and shutting the server down keeps later tests from reaching
            // this server.
            System.clearProperty("rsvad.license.server")
            server.shutdown()
        }
    }
}
