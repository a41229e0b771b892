/*
 * Tests the eyeEar SDK's QQ Music path against QQMusicApp. Each test installs a config with a
 * freshly generated RSA key and makes QQ Music answer "hi" with code 0. It then sets up the SDK
 * with the aibudsqm callback scheme and binds. Binding, events, playback and the
 * CallbackActivity's answers are driven on the main looper and checked through the calls that
 * QQMusicApp recorded. The saved SDK settings are restored after each test.
 */
package com.pritezo.aibuds.entry

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import com.daltenix.eyeEar.apis.EApiCore
import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.data.QMusicConfig
import com.daltenix.eyeEar.helpers.qmusic.CallbackActivity
import com.daltenix.eyeEar.interfaces.IQMusicCallback
import com.google.gson.Gson
import com.pritezo.aibuds.MainActivity
import com.tencent.qqmusic.third.api.contract.Data
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.KeyPairGenerator
import java.time.Duration

/** QQ Music through the eyeEar SDK: the helper binds the QQ Music app's service, the callback activity takes its answers. */
@RunWith(RobolectricTestRunner::class)
class QQMusicTest {

    private val app = RuntimeEnvironment.getApplication()
    private val qqMusic = QQMusicApp(app)
    private val api = EApiCore.get()
    /**
     * The settings held before the test, restored in tearDown so other tests see them unchanged.
     */
    private val config = AppConfig.settingsHolder.get().keyResult()

    @Before
    fun setUp() {
        // A 1024-bit RSA private key in its encoded form, Base64 without line breaks, used for
        // signing auth requests.
        val key = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair().private.encoded, Base64.NO_WRAP)
        val qq = Gson().fromJson("""{"android":{"appId":"app-1","privateKey":"$key"}}""", QMusicConfig::class.java)
        AppConfig.settingsHolder.saveConfig(KeyResult().copy(qqMusic = qq))
        // The bind handshake sends "hi"; answering it with code 0 lets binding succeed.
        qqMusic.answers["hi"] = { QQMusicApp.code(0) }
        // The second argument is the callback scheme that the callback intents below use.
        api.qMusicSetup(app, "aibudsqm")
    }

    @After
    fun tearDown() {
        api.unbindQMusic()
        AppConfig.settingsHolder.saveConfig(config)
    }

    /**
     * Returns null if the bind callback has not run by the time the main looper is idle.
     */
    private fun bind(): Pair<Boolean, Int?>? {
        var bound: Pair<Boolean, Int?>? = null
        api.bindQmusic { ok, code -> bound = ok to code }
        shadowOf(Looper.getMainLooper()).idle()
        return bound
    }

    @Test
    fun theHelperBindsQQMusicHearsItsEventsAndPlaysThroughIt() {
        val songs = ArrayList<Data.Song?>()
        api.setQMusicListener(object : IQMusicCallback {
            override fun onMusicPlaying(result: Bundle) = Unit
            override fun onMusicSongChanged(song: Data.Song?) { songs.add(song) }
        })
        // Success with no error code; "hi" is the only call made while binding.
        assertEquals(true to null, bind())
        assertEquals("hi", qqMusic.calls.single().first)
        assertTrue(api.checkQmusicIsConnect())
        // Binding registers for song-change events, so the event below reaches the listener.
        assertTrue("API_EVENT_PLAY_SONG_CHANGED" in qqMusic.registered())

        // The song arrives as JSON under "playSong" and is passed to the listener with its title
        // parsed.
        qqMusic.event("API_EVENT_PLAY_SONG_CHANGED", Bundle().apply { putString("playSong", """{"mid":"m1","title":"Rain"}""") })
        assertEquals("Rain", songs.single()?.title)

        qqMusic.answers["playSongMid"] = { QQMusicApp.code(0) }
        var played: Pair<Boolean, String?>? = null
        api.playMusic("m2") { ok, reason -> played = ok to reason }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true to null, played)
        // playMusic sends the mid as a one-element list under "midList".
        assertEquals(arrayListOf("m2"), qqMusic.calls.last { it.first == "playSongMid" }.second!!.getStringArrayList("midList"))
    }

    @Test
    fun aVerifiedCallbackAsksQQMusicForTheOpenIdAndReturnsToTheAppWhenItIsSilent() {
        assertEquals(true to null, bind())
        // A verify command with ret=0 makes the callback activity send requestAuth to QQ Music.
        val callback = Robolectric.buildActivity(CallbackActivity::class.java, callback("cmd=verify&ret=0")).setup()
        val request = qqMusic.calls.last()
        assertEquals("requestAuth", request.first)
        // The request carries the app's signed string.
        val signed = JSONObject(String(Base64.decode(request.second!!.getString("encryptString"), Base64.DEFAULT)))
        assertEquals("aibudsqm", signed.getString("callbackUrl"))
        assertTrue(signed.getString("sign").isNotEmpty())
        assertFalse(callback.get().isFinishing)

        // With no answer from QQ Music after ten seconds, the activity finishes and opens
        // MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(callback.get().isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aCallbackOfNoKnownCommandClosesWithoutAskingQQMusic() {
        assertEquals(true to null, bind())
        // An unknown command finishes the activity at once, sends nothing after "hi" and starts no
        // activity.
        val callback = Robolectric.buildActivity(CallbackActivity::class.java, callback("qmlogin=2")).setup()
        assertTrue(callback.get().isFinishing)
        assertEquals(listOf("hi"), qqMusic.calls.map { it.first })
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /**
     * The host is ignored; only the scheme from setup and the query matter, and the intent names
     * the activity explicitly.
     */
    private fun callback(query: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("aibudsqm://xxx?$query")).setClass(app, CallbackActivity::class.java)
}
