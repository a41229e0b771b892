package com.pritezo.aibuds.entry

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.VideoView
import com.pritezo.aibuds.Dart
import com.pritezo.aibuds.MyApplication
import com.pritezo.aibuds.R
import com.pritezo.aibuds.RtspPlayerActivity
import com.pritezo.aibuds.XMLYWebviewActivity
import com.pritezo.aibuds.XmlySdkHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.annotation.Config

/** The activities that Flutter's calls open: the Ximalaya page and the RTSP player. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class PagesTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startXmlyOpensTheXimalayaPageAndBackLeavesIt() {
        // Robolectric's WebView fetches nothing: the page's load is played by its shadow.
        System.setProperty("xmly.server", "http://127.0.0.1:8097/xmly/")
        val dart = Dart.start()
        dart.call("startXmly")
        // startXmly only starts the activity; it is built here from the intent that call produced.
        val controller = Robolectric.buildActivity(XMLYWebviewActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val page = controller.get()
        // The WebView is the container's first child, so the page adds it in code.
        val webView = page.findViewById<FrameLayout>(R.id.webViewContainer)!!.getChildAt(0) as WebView
        assertEquals("http://127.0.0.1:8097/xmly/", shadowOf(webView).lastLoadedUrl)
        // The helper reports the Ximalaya page as open from creation until destroy, asserted again
        // below.
        assertTrue(XmlySdkHelper.isXMLYWebview())

        // A link opened in the page: it loads, the bar shows its progress and goes at 100.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        // A new intent reuses the same activity and WebView, loading the given address in it.
        controller.newIntent(Intent(page, XMLYWebviewActivity::class.java).putExtra(XMLYWebviewActivity.EXTRA_URL, "http://127.0.0.1:8097/album/7"))
        assertEquals("http://127.0.0.1:8097/album/7", shadowOf(webView).lastLoadedUrl)
        val bar = page.findViewById<ProgressBar>(R.id.progressBar)!!
        assertEquals(View.VISIBLE, bar.visibility)
        // Running pending work lets the page reach 100 percent, at which point the bar is hidden.
        dart.idle()
        assertEquals(View.GONE, bar.visibility)
        // One asked for with an empty address: the page goes back to the default one.
        controller.newIntent(Intent(page, XMLYWebviewActivity::class.java).putExtra(XMLYWebviewActivity.EXTRA_URL, ""))
        assertEquals("http://127.0.0.1:8097/xmly/", shadowOf(webView).lastLoadedUrl)

        // While the WebView has history, back goes back in it and the activity stays open.
        shadowOf(webView).setCanGoBack(true)
        page.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(page.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        // With no history left, back finishes the activity.
        page.onBackPressedDispatcher.onBackPressed()
        assertTrue(page.isFinishing)
        controller.pause().destroy()
        assertFalse(XmlySdkHelper.isXMLYWebview())
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun startRtspPlayerPlaysTheStreamFullScreen() {
        val dart = Dart.start()
        // An empty URL is answered with the INVALID_URL error and no activity is started.
        assertEquals("INVALID_URL", dart.call("startRtspPlayer", mapOf("url" to "")).errorCode)
        assertNull(shadowOf(app).nextStartedActivity)

        // The call answers true once it has started the player.
        assertEquals(true, dart.call("startRtspPlayer", mapOf("url" to "rtsp://127.0.0.1:8554/live")).value)
        val controller = Robolectric.buildActivity(RtspPlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // The VideoView is the only content view, which is what makes it full screen.
        val video = controller.get().window.decorView.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as VideoView
        assertEquals("rtsp://127.0.0.1:8554/live", shadowOf(video).videoURIString)
        controller.pause().stop().destroy()
        // Destroying the activity stops playback.
        assertEquals(ShadowVideoView.STOP, shadowOf(video).currentVideoState)
    }
}
