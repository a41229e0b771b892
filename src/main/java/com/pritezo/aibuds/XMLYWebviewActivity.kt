/*
 * Hosts a WebView created by BusinessSDK's webViewManager and loads either the URL passed in
 * EXTRA_URL or the SDK's default page. onCreate registers the back callback, builds the WebView,
 * then handles the launching intent; onNewIntent loads a new URL into the same WebView. Load
 * progress drives the progress bar, while page, console and bridge events are mostly just logged.
 * onResume and onPause set the shared isPageVisible flag, which XmlySdkHelper reads before
 * resuming audio, and onPause also cancels any pending delayed resume. onDestroy detaches and
 * destroys the WebView.
 */
package com.pritezo.aibuds

import android.graphics.Bitmap
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.xmly.businesssdk.BusinessSDK
import com.xmly.businesssdk.webview.BusinessWebViewClient
import com.xmly.businesssdk.webview.IWebView
import com.xmly.businesssdk.webview.PageLoadCallback
import com.xmly.businesssdk.webview.bridge.callback.UIEventCallback
import com.xmly.businesssdk.webview.bridge.callback.WebViewEventCallback
import timber.log.Timber

class XMLYWebviewActivity : AppCompatActivity() {
    /**
     * Stays null if initWebView bails out and is set back to null in onDestroy, so every use goes
     * through a safe call.
     */
    private var webView: IWebView? = null
    private var progressBar: ProgressBar? = null
    private var webViewContainer: FrameLayout? = null
    /**
     * The lambdas read webView when a back press happens, not when they are built, so this can
     * exist before the WebView does; if webView is null or its view is not a WebView, canGoBack is
     * false and back closes the activity.
     */
    private val webBackCallback =
        XmlyWebBackCallback(
            canGoBack = {
                val wv = webView?.view as? WebView
                wv != null && wv.canGoBack()
            },
            goBack = {
                val wv = webView?.view as? WebView
                wv?.goBack()
            },
            closeActivity = { finish() },
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered with this activity as LifecycleOwner, so the dispatcher only uses it while
        // the activity is started and removes it on destroy.
        onBackPressedDispatcher.addCallback(this, webBackCallback)

        setContentView(R.layout.activity_webview)

        setupStatusBar()

        progressBar = findViewById(R.id.progressBar)
        webViewContainer = findViewById(R.id.webViewContainer)
        progressBar?.progressDrawable = ContextCompat.getDrawable(this, R.drawable.web_progress_bar_drawable)

        // Must run before handleIntent so that webView exists when a URL is loaded.
        initWebView()

        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest launch, so later reads see this URL
        // rather than the first one.
        setIntent(intent)
        handleIntent(intent)
    }

    /** 透明状态栏 + 深色状态栏图标 */
    private fun setupStatusBar() {
        // Any exception here is caught and logged, so a failure to style the status bar does not
        // abort onCreate.
        try {
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            // Both branches let content draw under the transparent status bar and ask for dark
            // icons: API 30 and up through the insets controller, older levels through the
            // deprecated systemUiVisibility flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
                window.decorView.post {
                    // Passing the same flag as value and mask turns light status bar appearance on
                    // without changing any other appearance flag; the call is posted to run after
                    // the decor view's current work.
                    window.insetsController?.setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                    )
                }
            } else {
                // Android 10 及以下：深色状态栏图标
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        } catch (e: Exception) {
            Timber.tag("WebViewActivity").w(e, "设置沉浸式状态栏失败: ${e.message}")
        }
    }

    private fun initWebView() {
        // Without an initialised SDK there is no webViewManager to ask, so the user sees a toast
        // and finish is called.
        if (!BusinessSDK.isInitialized()) {
            Timber.tag("WebViewActivity").e("BusinessSDK 未初始化，无法创建 WebView")
            Toast.makeText(this, "喜马拉雅加载失败，请稍后重试", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val webViewManager = BusinessSDK.getInstance().webViewManager
        webView = webViewManager.createWebView(this)

        // Only the close request acts on the activity; the other bridge requests are logged.
        webView?.setUIEventCallback(
            object : UIEventCallback {
                override fun onTabLayoutVisibilityChangeRequested(
                    visible: Boolean,
                    callback: (success: Boolean, message: String?) -> Unit,
                ) {
                    Timber.tag("WebViewActivity").d("onTabLayoutVisibilityChangeRequested")
                }

                override fun onTabLayoutVisibilityQueryRequested(
                    callback: (success: Boolean, visible: String?) -> Unit,
                ) {
                    Timber.tag("WebViewActivity").d("onTabLayoutVisibilityQueryRequested")
                }

                override fun onCloseWebViewContainerRequested(
                    callback: (success: Boolean, message: String?) -> Unit,
                ) {
                    // Lets page script close this screen; finish runs first and onDestroy later
                    // tears down the WebView.
                    finish()
                    Timber.tag("WebViewActivity").d("onCloseWebViewContainerRequested")
                }

                override fun onNotifyPageUrl(
                    url: String,
                    callback: (success: Boolean, data: String?) -> Unit,
                ) {
                    Timber.tag("WebViewActivity").d("onNotifyPageUrl")
                }
            },
        )

        webView?.setWebViewEventCallback(
            object : WebViewEventCallback {
                // Event maps sent by the page are logged at debug level and not passed on from
                // here.
                override fun onEvent(params: Map<String, Any>) {
                    Timber.tag("WebViewActivity").d("埋点数据：$params")
                }
            },
        )

        // The view is attached and given clients only if it is an android WebView; otherwise
        // nothing is shown and back presses always close.
        val view = webView?.view as? WebView
        if (view != null) {
            webViewContainer?.addView(view)
            setupWebViewClient(view)
            Timber.tag("WebViewActivity").d("WebView 初始化完成，SDK 已注册标准桥接器")
        }
    }

    private fun setupWebViewClient(webView: WebView) {
        webView.webChromeClient =
            object : WebChromeClient() {
                override fun onProgressChanged(
                    view: WebView?,
                    newProgress: Int,
                ) {
                    // The bar shows while progress is below 100 and hides at 100; for example 40
                    // shows it at 40 percent, and 100 hides it.
                    progressBar?.apply {
                        visibility = if (newProgress < 100) View.VISIBLE else View.GONE
                        progress = newProgress
                    }
                }

                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    consoleMessage?.let {
                        Timber.tag("WebViewActivity").d(
                            "Console: ${it.message()} (${it.sourceId()}:${it.lineNumber()})",
                        )
                    }
                    // Returning true marks the console message as handled by this client after it
                    // has been logged.
                    return true
                }
            }

        // BusinessWebViewClient wraps this PageLoadCallback; both shouldOverrideUrlLoading
        // overloads return false, so this callback takes over no navigation itself.
        webView.setWebViewClient(
            BusinessWebViewClient(
                object : PageLoadCallback {
                    override fun onPageStarted(
                        view: WebView?,
                        url: String?,
                        favicon: Bitmap?,
                    ) {
                        Timber.tag("WebViewActivity").d("页面开始加载: $url")
                    }

                    override fun onPageFinished(
                        view: WebView?,
                        url: String?,
                    ) {
                        Timber.tag("WebViewActivity").d("页面加载完成: $url")
                    }

                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest,
                    ): Boolean = false

                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        url: String,
                    ): Boolean = false

                    override fun onSchemeError(
                        url: String,
                        exception: Exception,
                    ) {
                        // Logs the failing URL with its exception and shows a short toast.
                        Timber.tag("WebViewActivity").e(exception, "处理 Scheme 失败: $url")
                        Toast.makeText(this@XMLYWebviewActivity, "无法打开链接", Toast.LENGTH_SHORT).show()
                    }
                },
            ),
        )
    }

    /**
     * A non-empty EXTRA_URL is loaded directly; a null intent, a missing extra or an empty string
     * falls back to the default page, so extra_url set to an empty string loads the default.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null) {
            loadDefaultUrl()
            return
        }

        val targetUrl = intent.getStringExtra(EXTRA_URL)
        if (!targetUrl.isNullOrEmpty()) {
            Timber.tag("WebViewActivity").d("加载指定 URL: $targetUrl")
            webView?.loadUrl(targetUrl)
        } else {
            loadDefaultUrl()
        }
    }

    private fun loadDefaultUrl() {
        Timber.tag("WebViewActivity").d("加载默认 URL")
        val instance = BusinessSDK.getInstance()
        // The SDK loads its default page into this IWebView; nothing is loaded while webView is
        // null.
        webView?.let { instance.loadDefaultUrl(it) }
    }

    override fun onResume() {
        super.onResume()
        // This is the flag XmlySdkHelper.isXMLYWebview reads; it is true from onResume until the
        // next onPause.
        isPageVisible = true
    }

    override fun onPause() {
        isPageVisible = false
        // Leaving the page drops any delayed resume scheduled through XmlySdkHelper, so audio is
        // not restarted after the user has moved away.
        XmlySdkHelper.cancelScheduledResume()
        super.onPause()
    }

    override fun onDestroy() {
        // The WebView is removed from its container before destroy, and the reference is cleared
        // afterwards.
        webViewContainer?.removeAllViews()
        (webView?.view as? WebView)?.destroy()
        webView = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "WebViewActivity"
        const val EXTRA_URL = "extra_url"

        /**
         * Volatile so reads from other threads see the latest value; writes are limited to the
         * companion's class by the private setter.
         */
        @Volatile
        var isPageVisible = false
            private set
    }
}
