/*
 * Keeps one shared connection from this app to the QQ Music third-party API service and runs
 * playback, search and state requests through it. Binding starts in bindQmusic, retries with
 * growing delays, and ends in onServiceConnected, which sends a hi handshake whose result code
 * decides whether the service is ready or the user must first go through privacy consent, caller
 * verification or login. Those UI steps need a foreground Activity, tracked through registered
 * lifecycle callbacks; without one the step is kept pending and a notification is shown. Public
 * requests are queued on the main thread and run one at a time, each waiting for binding or
 * authorization until a timeout ends it.
 */
package com.daltenix.eyeEar.helpers.qmusic

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.interfaces.IQMusicCallback
import com.daltenix.eyeEar.utils.LogUtils
import com.blankj.utilcode.util.GsonUtils
import com.tencent.qqmusic.third.api.contract.CommonCmd
import com.tencent.qqmusic.third.api.contract.Data
import com.tencent.qqmusic.third.api.contract.IQQMusicApi
import com.tencent.qqmusic.third.api.contract.IQQMusicApiCallback
import com.tencent.qqmusic.third.api.contract.IQQMusicApiEventListener

import java.lang.ref.WeakReference
import java.util.ArrayDeque

import org.json.JSONObject

/**
 * Acts as the ServiceConnection passed to CommonCmd.bindQQMusicApiService, so the connect,
 * disconnect and binding-died callbacks below drive the connection state.
 */
class QmusicHelper : ServiceConnection {
    // 单例相关
    object Helper {
        /**
         * get() and Helper.getInstance() both hand out this one instance; the constructor itself
         * remains public.
         */
        private val instance = QmusicHelper()
        fun getInstance(): QmusicHelper = instance
    }

    // 成员变量
    private var m_OpenAPIAppID = ""
    private var mScheme = ""
    /**
     * Last song reported by the play-song-changed event; it is updated after the listener has been
     * notified.
     */
    private var curPlaySong: Data.Song? = null
    /**
     * Created in bindQmusic from the configured private key; every authorization request uses it,
     * so bindQmusic must have started a bind before any of them run, or the lateinit access
     * throws.
     */
    private lateinit var openIdHelper: OpenIDHelper
    /**
     * connected and isBindQQMusicService are raised together in onServiceConnected and cleared
     * together in resetConnectionState; most checks also require qqmusicApi to be non-null.
     */
    private var connected: Boolean = false
    /**
     * Index into bindRetryDelaysMs for the next retry; clearBindingState resets it to 0 when a
     * bind succeeds, gives up or is unbound.
     */
    private var bindRetryCount = 0
    /**
     * Callers of bindQmusic waiting on the current bind cycle; notifyBindResult calls each one
     * once and then drops it.
     */
    private val bindCallbacks = mutableListOf<(success: Boolean, code: Int?) -> Unit>()
    private var privateKye: String? = null
    private lateinit var appId: String
    /**
     * Receives song-change and play-state events from eventListener; events are dropped while it
     * is null.
     */
    var mMusicImplements: IQMusicCallback? = null
    /**
     * Delays between failed bind attempts: the first retry waits 300 ms, the fourth 2500 ms, and a
     * fifth failure gives up with RETRIES_HAS_EXCEEDED.
     */
    private val bindRetryDelaysMs = longArrayOf(300, 800, 1500, 2500)
    /**
     * Bind retries, privacy polls, operation timeouts and calls marshalled from other threads are
     * posted here, so they run on the main thread.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * openToken and openId are set only after a requestAuth result has been decrypted and its sign
     * and nonce checked.
     */
    private var openToken: String? = null
    private var openId: String? = null
    private var qqmusicApi: IQQMusicApi? = null
    private var context: Context? = null
    private var isBindQQMusicService = false
    /**
     * True while the privacy follow-up poll runs; it is also passed into resolveQMusicOpenAction
     * when codes are classified. Volatile because service callbacks read it off the main thread.
     */
    @Volatile
    private var privacyAuthorizationActive = false
    /**
     * Set once a caller verification dispatch succeeds, so the follow-up poll waits for the verify
     * callback instead of dispatching a second time; cleared whenever the poll stops.
     */
    @Volatile
    private var verificationAlreadyDispatched = false
    /**
     * Outcome of the last "verify" callback; it decides whether login asks QQ Music to verify
     * again afterwards.
     */
    @Volatile
    private var callerVerificationCompleted = false
    /**
     * Absolute deadline on the elapsedRealtime clock, so changes to wall-clock time neither
     * shorten nor extend the poll window.
     */
    private var privacyFollowUpDeadlineElapsedMs = 0L
    /**
     * Counts every bind attempt for log output only; it is never reset.
     */
    private var bindAttemptSerial = 0
    /**
     * A single Runnable instance lets removeCallbacks cancel exactly the scheduled poll before a
     * new one is posted.
     */
    private val privacyFollowUpRunnable = Runnable { checkPrivacyAuthorizationProgress() }
    @Volatile
    private var pendingUiAction: QMusicUiAction? = null
    @Volatile
    private var isBinding = false
    @Volatile
    private var verifyWhenServiceConnected = false
    /**
     * Class of the last resumed Activity that is not CallbackActivity, used to send the user back
     * there after the authorization round-trip.
     */
    private var lastBusinessHostClass: Class<out Activity>? = null
    /**
     * Held weakly so a tracked Activity can still be garbage-collected after it is destroyed.
     */
    private var authorizationHost = WeakReference<Activity>(null)
    /**
     * Keeps the queue from issuing more than one bindQmusic call while the active operation waits
     * for the service.
     */
    private var operationBindingInProgress = false
    /**
     * Operation ids start at 1 and only increase; they tag log lines.
     */
    private var nextOperationId = 1L
    /**
     * At most one operation is active; the others wait in FIFO order in queuedOperations. Queuing
     * and result handling are posted to the main thread.
     */
    private var activeOperation: PendingQMusicOperation? = null
    private val queuedOperations = ArrayDeque<PendingQMusicOperation>()

    // 授权等待超时后以失败结束当前操作，避免其回调无限延迟。
    private val operationAuthorizationTimeout = Runnable {
        // The count starts when startNextOperationIfIdle makes the operation active, so it also
        // covers time spent binding and executing; if nothing is active the timeout does nothing.
        val operation = activeOperation ?: return@Runnable
        logBind("${operation.action} #${operation.id} authorization timed out", true)
        completeActiveOperation(failureResult(9, "authorization timed out"))
    }

    // 资源清理相关
    private var registeredApplication: Application? = null
    /**
     * Registered on the Application by setContext; only resume and pause are used, to track which
     * Activity can host a QQ Music UI step.
     */
    private val activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

        override fun onActivityStarted(activity: Activity) = Unit

        override fun onActivityResumed(activity: Activity) {
            // A resume may at once launch a deferred authorization step in this Activity.
            onAuthorizationHostResumed(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            onAuthorizationHostPaused(activity)
        }

        override fun onActivityStopped(activity: Activity) = Unit

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

        override fun onActivityDestroyed(activity: Activity) = Unit
    }

    /**
     * Lazy so the one instance linked in onServiceConnected is the same one unlinked in
     * unbindQMusic.
     */
    private val deathRecipient: IBinder.DeathRecipient by lazy {
        IBinder.DeathRecipient {
            // Binder death is reported on a binder thread, so reset and retry are posted to the
            // main handler. The retry does not relaunch QQ Music, and since the last connect reset
            // the retry count, it starts at the 300 ms delay.
            handler.post {
                logBind("binder died, reset state and schedule rebind")
                resetConnectionState()
                scheduleRetryBind(false)
            }
        }
    }

    // 事件监听
    private val eventListener = object : IQQMusicApiEventListener.Stub() {
        // Registered per event name by initListener once the service accepts hi; onEvent is
        // delivered on a binder thread.
        override fun onEvent(event: String, extra: Bundle) {
            when (event) {
                "API_EVENT_PLAY_STATE_CHANGED" -> {
                    // A play-state change triggers a synchronous getCurrTime call, and its raw
                    // result Bundle, success or failure, goes to onMusicPlaying.
                    call("getCurrTime", async = false) {
                        mMusicImplements?.onMusicPlaying(it)
                    }
                }
                "API_EVENT_PLAY_SONG_CHANGED" -> {
                    // playSong holds JSON that is parsed into Data.Song; the listener sees the new
                    // song before curPlaySong is updated.
                    val song = GsonUtils.fromJson(extra.getString("playSong"), Data.Song::class.java)
                    mMusicImplements?.onMusicSongChanged(song)
                    curPlaySong = song
                }
                "API_EVENT_PLAY_LIST_CHANGED" -> {
                    extra.getInt("playListSize")
                }
                "API_EVENT_LOGIN_STATE_CHANGED" -> {
                }
                "API_EVENT_SONG_FAVORITE_STATE_CHANGED" -> {}
            }
        }
    }

    /**
     * The negative codes are produced locally before the service is reached: missing configuration
     * or context, QQ Music not installed, and bind retries used up.
     */
    companion object {
        private const val LOG_TAG = "QMusicBind"
        private const val NOT_SET_CONTEXT = -1
        private const val NOT_INSTALL = -2
        private const val RETRIES_HAS_EXCEEDED = -3
        /**
         * The follow-up polls every 1.5 s for at most 120 s, so at most about 80 hi calls per
         * flow.
         */
        private const val PRIVACY_FOLLOW_UP_INTERVAL_MS = 1_500L
        private const val PRIVACY_FOLLOW_UP_TIMEOUT_MS = 120_000L
        private const val AUTH_NOTIFICATION_CHANNEL_ID = "qq_music_authorization"
        /**
         * Used both as the notification id and the PendingIntent request code, so a newer reminder
         * replaces the older one.
         */
        private const val AUTH_NOTIFICATION_ID = 20813
        /**
         * Each operation gets the same 120 s window as the privacy follow-up before it is failed
         * with code 9.
         */
        private const val OPERATION_AUTHORIZATION_TIMEOUT_MS = PRIVACY_FOLLOW_UP_TIMEOUT_MS
        /**
         * An operation may park for authorization three times; the fourth authorization-type
         * failure completes it with that failure.
         */
        private const val MAX_OPERATION_AUTHORIZATION_RETRIES = 3

        private val instance: QmusicHelper by lazy { Helper.getInstance() }

        fun get(): QmusicHelper = instance
    }

    /**
     * One queued request to the service. isAccepted decides which result codes count as success,
     * and the var fields change while it is active. The queue compares operations by identity,
     * since two data-class values with equal fields would be equal.
     */
    data class PendingQMusicOperation(
        val id: Long,
        val action: String,
        val params: Bundle?,
        val async: Boolean,
        val isAccepted: (Int) -> Boolean,
        val onResult: (Bundle) -> Unit,
        var authorizationRetries: Int = 0,
        var reconnectRetries: Int = 0,
        var inFlight: Boolean = false,
        var waitingForAuthorization: Boolean = false
    )

    /**
     * Counts one more retry and posts the next bind after the matching delay. Example: a fresh
     * bind fails with count 0, so startProcess is true, the authorization flow starts, the retry
     * waits 300 ms and count becomes 1; the next failure waits 800 ms without relaunching.
     */
    private fun scheduleRetryBind(startProcess: Boolean) {
        isBinding = true
        /**
         * Four delays allow four retries; with bindRetryCount at 4 the cycle ends and every
         * waiting bindQmusic callback gets RETRIES_HAS_EXCEEDED.
         */
        if (bindRetryCount >= bindRetryDelaysMs.size) {
            logBind("bind retry exhausted", true)
            clearBindingState()
            notifyBindResult(false, RETRIES_HAS_EXCEEDED)
            return
        }

        val delay = bindRetryDelaysMs[bindRetryCount]
        bindRetryCount++
        logBind("scheduleRetryBind #$bindRetryCount delay=${delay}ms startProcess=$startProcess")

        if (startProcess) {
            startQQMusicAuthorizationFlow()
        }

        handler.postDelayed({
            tryBindQQMusicApiServiceRecursively()
        }, delay)
    }

    private fun tryBindQQMusicApiServiceRecursively() {
        tryBindQQMusicApiService()
    }

    /**
     * A true return from the bind call only means the request was accepted; success is signalled
     * later by onServiceConnected, while a false return schedules another try.
     */
    private fun tryBindQQMusicApiService() {
        val ctx = context
        // Without setContext there is nothing to bind with; waiters get RETRIES_HAS_EXCEEDED here,
        // not NOT_SET_CONTEXT.
        if (ctx == null) {
            logBind("bind failed: context is null", true)
            clearBindingState()
            notifyBindResult(false, RETRIES_HAS_EXCEEDED)
            return
        }
        bindAttemptSerial++
        logBind("tryBind attempt=$bindAttemptSerial retryCount=$bindRetryCount pkg=${ctx.packageName}")
        // This object is the ServiceConnection, so a successful bind ends in onServiceConnected.
        val result = CommonCmd.bindQQMusicApiService(ctx, ctx.packageName, this)
        logBind("bindQQMusicApiService returned=$result")
        if (!result) {
            // bindRetryCount is still 0 only on the first failure, which is when the authorization
            // flow is started alongside the retry.
            scheduleRetryBind(bindRetryCount == 0)
        }
    }

    /**
     * Ends a bind cycle, so a later bindQmusic starts over with the full retry schedule.
     */
    private fun clearBindingState() {
        logBind("clearBindingState retryCount=$bindRetryCount")
        isBinding = false
        bindRetryCount = 0
    }

    /**
     * Drops the service handle but leaves the binding flags alone; each caller decides whether to
     * retry.
     */
    private fun resetConnectionState() {
        logBind("resetConnectionState")
        connected = false
        isBindQQMusicService = false
        qqmusicApi = null
    }

    internal fun logBind(message: String, isError: Boolean = false) {
        LogUtils.log("[QmusicHelper] $message", LOG_TAG, isError)
    }

    /**
     * Copies and clears the list before invoking, so a callback that calls bindQmusic again joins
     * the next cycle instead of this loop; a throwing callback does not stop the rest.
     */
    private fun notifyBindResult(success: Boolean, code: Int?) {
        val callbacks = bindCallbacks.toList()
        bindCallbacks.clear()
        logBind("notifyBindResult success=$success callbackCount=${callbacks.size}")
        callbacks.forEach { callback ->
            runCatching { callback(success, code) }
        }
    }

    /**
     * Must run before binding or install checks. Only the application context is kept, so no
     * Activity is held. Lifecycle callbacks move when the Application differs; if the application
     * context is not an Application, the old registration is removed and none is added.
     */
    fun setContext(context: Context, scheme: String) {
        val applicationContext = context.applicationContext
        mScheme = scheme
        this.context = applicationContext
        val application = applicationContext as? Application
        if (registeredApplication !== application) {
            registeredApplication?.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)
            application?.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
            registeredApplication = application
        }
        logBind("setContext done, scheme=$mScheme")
    }

    fun checkQQMusicInstalled(): Boolean? {
        // Returns null when no context is set, so callers can tell that apart from not installed.
        val ctx = context ?: return null
        return if (isAppInstalled(ctx.applicationContext, "com.tencent.qqmusic")) {
            LogUtils.log("QQ音乐已安装")
            true
        } else {
            LogUtils.log("QQ音乐未安装")
            false
        }
    }

    fun isAppInstalled(context: Context, packageName: String): Boolean {
        return try {
            // Android 13 and later use the PackageInfoFlags overload; any exception, such as the
            // package not being found, counts as not installed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                context.packageManager.getPackageInfo(packageName, 0)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Preconditions are checked in order and answered at once: a configured private key, a
     * context, and QQ Music installed. After that the callback either succeeds immediately because
     * the service is connected, or waits in bindCallbacks for the one result of the bind cycle.
     */
    fun bindQmusic(callback: (success: Boolean, code: Int?) -> Unit) {
        val bridgeSettings = AppConfig.settingsHolder.get().keyResult()
        // A missing or empty private key is reported with NOT_SET_CONTEXT, the same code as a
        // missing context.
        if (bridgeSettings.qqMusic == null || bridgeSettings.qqMusic?.android?.privateKey.orEmpty().isEmpty()) {
            callback(false, NOT_SET_CONTEXT)
            return
        }
        val qqMusicInstalled = checkQQMusicInstalled() ?: run {
            callback(false, NOT_SET_CONTEXT)
            return
        }
        if (!qqMusicInstalled) {
            callback(false, NOT_INSTALL)
            return
        }
        // When already connected, a repeated call may restart a dismissed authorization or recheck
        // with hi; the callback still gets true although authorization may be pending.
        if (isBindQQMusicService && connected && qqmusicApi != null) {
            when (resolveQMusicConnectedBindAction(privacyAuthorizationActive)) {
                QMusicConnectedBindAction.RESTART_AUTHORIZATION -> {
                    logBind("bindQmusic retry after dismissed authorization UI; clear stale flow and relaunch")
                    stopPrivacyAuthorizationFollowUp("explicit authorization retry")
                    startQQMusicAuthorizationFlow()
                }
                QMusicConnectedBindAction.RECHECK_SERVICE -> {
                    logBind("bindQmusic already connected; recheck authorization state")
                    sayHiAndInitData()
                }
                else -> Unit
            }
            callback(true, null)
            return
        }

        // Callbacks added while a bind is running are not answered here; they all get the single
        // result of that bind.
        bindCallbacks += callback
        logBind("bindQmusic called, enqueue callback size=${bindCallbacks.size}, isBinding=$isBinding, connected=$connected")
        if (isBinding) {
            logBind("bindQmusic already in progress")
            return
        }

        isBinding = true
        bindRetryCount = 0

        // Credentials are read at the start of each new bind cycle, so configuration changes take
        // effect on the next bind.
        appId = bridgeSettings.qqMusic?.android?.appId ?: ""
        privateKye = bridgeSettings.qqMusic?.android?.privateKey ?: ""
        openIdHelper = OpenIDHelper(privateKye.orEmpty())

        logBind("[verify-diag] bindQmusic: pre-init(BIND_PLATFORM=${Config.BIND_PLATFORM})")
        // CommonCmd is initialised with the platform before binding and again in
        // onServiceConnected.
        CommonCmd.init(Config.BIND_PLATFORM)
        Intent("com.tencent.qqmusic.third.api.QQMusicApiService")
        Intent("com.tencent.qqmusic.third.api.QQMusicApiService").setPackage("com.tencent.qqmusic")
        tryBindQQMusicApiService()
    }

    /**
     * Registers eventListener for the player events that onEvent handles, one
     * registerEventListener call per event name.
     */
    private fun initListener() {
        listOf(
            "API_EVENT_PLAY_SONG_CHANGED",
            "API_EVENT_PLAY_LIST_CHANGED",
            "API_EVENT_PLAY_STATE_CHANGED",
            "API_EVENT_SONG_FAVORITE_STATE_CHANGED",
            "API_EVENT_LOGIN_STATE_CHANGED",
        ).all { eventName ->
            registerEventListener(eventName)
        }

        Data.FolderInfo().apply {
            setId("")
            setType(0)
            setSongFolder(false)
        }
    }

    /**
     * A missing service handle becomes a code-2 failure Bundle; any non-zero code goes to
     * handleOperationFailure, which may start an authorization step. Exceptions are logged and
     * count as failure.
     */
    private fun registerEventListener(eventName: String): Boolean {
        return try {
            val result = qqmusicApi?.registerEventListener(arrayListOf(eventName), eventListener)
                ?: failureResult(2, "service not connected")
            val code = result.getInt("code")
            if (code != 0) {
                handleOperationFailure("registerEventListener($eventName)", result)
            }
            code == 0
        } catch (e: Exception) {
            logBind("registerEventListener($eventName) exception=${e.message}", true)
            false
        }
    }

    /**
     * Sends the hi handshake synchronously and does nothing unless the service is bound. Only a
     * result that commonOpen accepts registers listeners and wakes an operation parked for
     * authorization; other codes launch or defer the required UI step.
     */
    private fun sayHiAndInitData() {
        if (!isBindQQMusicService) return
        val params = Bundle().apply {
            putInt("sdkVersionCode", 10000)
            putString("platformType", Config.BIND_PLATFORM)
        }
        call("hi", params = params, async = false) { result ->
            logBind("sayHi resultCode=${result.getInt("code")} platform=${Config.BIND_PLATFORM}")
            if (commonOpen(result)) {
                logBind("sayHi/commonOpen passed, init listeners")
                initListener()
                resumePendingOperationAfterAuthorization()
            }
        }
    }

    /**
     * Returns true only for SUCCESS. The UI actions are requested through requestQMusicUiAction,
     * which runs them now in a foreground Activity or defers them with a notification. The
     * classification also takes privacyAuthorizationActive into account.
     */
    private fun commonOpen(returnData: Bundle?): Boolean {
        if (returnData == null) {
            logBind("commonOpen returnData null", true)
            return false
        }

        val code = returnData.getInt("code")
        val error = returnData.getString("error")
        logBind("[verify-diag] commonOpen code=$code error=$error")

        return when (resolveQMusicOpenAction(code, privacyAuthorizationActive)) {
            QMusicOpenAction.SUCCESS -> {
                logBind("commonOpen ok")
                true
            }
            QMusicOpenAction.VERIFY_CALLER -> {
                logBind("[verify-diag] need verifyCallerIdentity, about to jump to QQMusic...")
                requestQMusicUiAction(resolveQMusicUiAction(QMusicOpenAction.VERIFY_CALLER)!!)
                false
            }
            QMusicOpenAction.LOGIN -> {
                logBind("[verify-diag] need user authentication, trigger loginQQMusic")
                requestQMusicUiAction(resolveQMusicUiAction(QMusicOpenAction.LOGIN)!!)
                false
            }
            QMusicOpenAction.AUTHORIZE_PRIVACY -> {
                logBind("QQ Music privacy policy has not been agreed; dispatch START_AND_VERIFY while Demo is foreground")
                requestQMusicUiAction(resolveQMusicUiAction(QMusicOpenAction.AUTHORIZE_PRIVACY)!!)
                false
            }
            QMusicOpenAction.WAIT_FOR_PRIVACY -> {
                logBind("QQ Music privacy authorization is in progress, wait for state change")
                false
            }
            QMusicOpenAction.FAIL -> {
                logBind("commonOpen failed code=$code error=$error", true)
                false
            }
        }
    }

    /**
     * Starts QQ Music's privacy consent from a foreground Activity. If the service is not yet
     * connected, verifyWhenServiceConnected makes onServiceConnected send caller verification
     * afterwards; every failure clears the flag again so a later connect does not send it. A
     * successful start begins polling with hi.
     */
    private fun requestPrivacyAuthorization(hostContext: Context) {
        // OpenIDHelper builds the string from the current time in milliseconds and the scheme; a
        // null result aborts without changing any state.
        val encryptString = openIdHelper.getEncryptString(System.currentTimeMillis().toString(), mScheme)
        if (encryptString == null) {
            logBind("privacy authorization failed: encryptString is null", true)
            return
        }

        verifyWhenServiceConnected = !connected
        try {
            val result = CommonCmd.startProcessAndAuthForPrivacy(
                hostContext,
                appId,
                hostContext.packageName,
                encryptString,
                "$mScheme://xxx"
            )
            if (result == 0) {
                logBind("privacy startup dispatched; verifyWhenServiceConnected=$verifyWhenServiceConnected")
                startPrivacyAuthorizationFollowUp()
            } else {
                verifyWhenServiceConnected = false
                logBind("privacy authorization startup failed result=$result", true)
            }
        } catch (e: Exception) {
            verifyWhenServiceConnected = false
            logBind("privacy authorization startup exception=${e.message}", true)
        }
    }

    fun setQMusicListener(implements: IQMusicCallback) {
        mMusicImplements = implements
    }

    /**
     * Reports only the connected flag; authorization may still be incomplete.
     */
    fun checkQmusicConnect(): Boolean {
        return connected
    }

    /**
     * Called for every resumed Activity. It becomes the host for UI steps, and any Activity that
     * is not CallbackActivity is remembered as the screen to return to.
     */
    fun onAuthorizationHostResumed(activity: Activity) {
        authorizationHost = WeakReference(activity)
        if (activity !is CallbackActivity) {
            lastBusinessHostClass = activity.javaClass
        }
        logBind("authorization host resumed: ${activity.javaClass.simpleName}")
        runPendingUiActionIfPossible()
    }

    fun onAuthorizationHostPaused(activity: Activity) {
        // Identity check: only the tracked host is cleared, so a pause reported for another
        // Activity leaves the current host in place.
        if (authorizationHost.get() === activity) {
            authorizationHost.clear()
            logBind("authorization host paused: ${activity.javaClass.simpleName}")
        }
    }

    /**
     * Public entry that treats an Activity as resumed, which runs any deferred UI step in it.
     */
    fun continuePendingAuthorization(activity: Activity) {
        onAuthorizationHostResumed(activity)
    }

    /**
     * Prefers the remembered Activity class, falling back to the package's launch intent; if
     * neither exists nothing happens.
     */
    internal fun returnToBusinessHost(callbackActivity: Activity) {
        val launchIntent = lastBusinessHostClass
            ?.let { Intent(callbackActivity, it) }
            ?: callbackActivity.packageManager.getLaunchIntentForPackage(callbackActivity.packageName)

        if (launchIntent == null) {
            logBind("cannot return to host app: no business Activity or launch intent", true)
            return
        }

        // CLEAR_TOP with SINGLE_TOP brings an existing instance forward instead of stacking a new
        // one; failures to start are logged, not thrown.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        runCatching {
            callbackActivity.startActivity(launchIntent)
        }.onSuccess {
            logBind("authorization complete, return to host: ${lastBusinessHostClass?.simpleName ?: "launcher"}")
        }.onFailure {
            logBind("return to host app failed: ${it.message}", true)
        }
    }

    /**
     * Calls from other threads re-post themselves to the main thread. The action is always stored
     * first; if no foreground host can take it, a notification asks the user to come back, and the
     * stored action runs on the next resume.
     */
    private fun requestQMusicUiAction(action: QMusicUiAction) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { requestQMusicUiAction(action) }
            return
        }
        pendingUiAction = action
        if (!runPendingUiActionIfPossible()) {
            logBind("QQ Music UI action deferred while Demo is background: $action")
            showAuthorizationNotification(action)
        }
    }

    /**
     * Returns false when nothing is pending or no usable host exists. The pending action and its
     * notification are cleared before dispatch, so each stored action runs at most once.
     */
    private fun runPendingUiActionIfPossible(): Boolean {
        val action = pendingUiAction ?: return false
        val host = currentAuthorizationHost()
        if (resolveQMusicUiDispatch(host != null) == QMusicUiDispatch.DEFER) return false
        pendingUiAction = null
        cancelAuthorizationNotification()
        logBind("run QQ Music UI action in foreground: $action")
        when (action) {
            QMusicUiAction.AUTHORIZE_PRIVACY -> requestPrivacyAuthorization(host!!)
            QMusicUiAction.VERIFY_CALLER -> verifyCallerRequest(host!!)
            QMusicUiAction.LOGIN -> requestUserLogin(host!!)
        }
        return true
    }

    private fun showAuthorizationNotification(action: QMusicUiAction) {
        // Does nothing without a context or, on Android 13 and later, without notification
        // permission; the action then stays pending until a host Activity resumes.
        val ctx = context ?: return
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            logBind("notification permission missing; wait for host Activity to resume")
            return
        }
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel with an existing id does not duplicate it, so this is repeated on
        // every call.
        manager.createNotificationChannel(
            NotificationChannel(
                AUTH_NOTIFICATION_CHANNEL_ID,
                "QQ 音乐授权",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "继续完成 QQ 音乐登录与应用授权"
            }
        )

        // Tapping opens CallbackActivity with a continue action; NEW_TASK is needed because the
        // intent starts from outside an Activity.
        val intent = Intent(ctx, CallbackActivity::class.java).apply {
            this.action = "com.daltenix.eyeEar.action.CONTINUE_QMUSIC_AUTHORIZATION"
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE
        // keeps its intent from being changed by the sender.
        val pendingIntent = PendingIntent.getActivity(
            ctx,
            AUTH_NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The text follows the pending step; auto-cancel removes the notification once it is
        // tapped.
        val text = when (action) {
            QMusicUiAction.AUTHORIZE_PRIVACY -> "点击继续同意 QQ 音乐隐私政策"
            QMusicUiAction.VERIFY_CALLER -> "点击继续 QQ 音乐应用授权"
            QMusicUiAction.LOGIN -> "点击继续登录 QQ 音乐"
        }
        val notification = NotificationCompat.Builder(ctx, AUTH_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("继续 QQ 音乐授权")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        manager.notify(AUTH_NOTIFICATION_ID, notification)
    }

    private fun cancelAuthorizationNotification() {
        val ctx = context ?: return
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(AUTH_NOTIFICATION_ID)
    }

    /**
     * Sends caller verification through CommonCmd. On success the earlier verification outcome is
     * reset, the dispatched flag stops the follow-up poll from sending another, and the poll is
     * restarted to watch progress.
     */
    private fun verifyCallerRequest(hostContext: Context) {
        logBind("[verify-diag] verifyCallerRequest begin | scheme=$mScheme | appId=$appId | " +
                "pkg=${hostContext.packageName} | host=${hostContext.javaClass.simpleName} | " +
                "isBindQQMusicService=$isBindQQMusicService | connected=$connected | " +
                "qqmusicApi=${qqmusicApi != null}")
        val encryptString = openIdHelper.getEncryptString(System.currentTimeMillis().toString(), mScheme)
        logBind("[verify-diag] encryptString isNull=${encryptString == null} len=${encryptString?.length ?: 0}")
        if (encryptString == null) {
            logBind("[verify-diag] encryptString is null, skip verifyCallerIdentity!", true)
            return
        }

        try {
            val result = CommonCmd.verifyCallerIdentity(
                hostContext,
                appId,
                hostContext.packageName,
                encryptString,
                "hz_ss_mifastxazs",
                "$mScheme://xxx"
            )
            // Zero means the dispatch was started; any other result is only logged.
            if (result == 0) {
                callerVerificationCompleted = false
                verificationAlreadyDispatched = true
                startPrivacyAuthorizationFollowUp()
                logBind("[verify-diag] START_AND_VERIFY dispatched, waiting for QQ Music verify callback...")
            } else {
                logBind("verifyCallerIdentity failed result=$result", true)
            }
        } catch (e: Exception) {
            logBind("[verify-diag] verifyCallerIdentity exception: ${e.message}", true)
        }
    }

    /**
     * Opens QQ Music login; whether verification should follow login depends on whether caller
     * verification already succeeded. Only a non-zero result code is logged.
     */
    private fun requestUserLogin(hostContext: Context) {
        val encryptString = openIdHelper.getEncryptString(System.currentTimeMillis().toString(), mScheme)
        if (encryptString == null) {
            logBind("loginQQMusic failed: encryptString is null", true)
            return
        }

        try {
            val needVerifyAfterLogin = shouldVerifyAfterLogin(callerVerificationCompleted)
            logBind("loginQQMusic needVerifyAfterLogin=$needVerifyAfterLogin callerVerificationCompleted=$callerVerificationCompleted")
            val result = CommonCmd.loginQQMusic(
                hostContext,
                hostContext.packageName,
                appId,
                "hz_ss_mifastxazs",
                encryptString,
                needVerifyAfterLogin,
                "$mScheme://xxx"
            )
            val code = result.getInt("code")
            if (code != 0) {
                logBind("loginQQMusic failed: ${qMusicErrorMessage(code, result.getString("error"))}", true)
            }
        } catch (e: Exception) {
            logBind("loginQQMusic exception=${e.message}", true)
        }
    }

    /**
     * Entry for QQ Music's answer delivered to an Activity. It makes that Activity the host,
     * records the verify outcome only for cmd "verify", and stops the follow-up poll for any
     * callback. The resolved action then requests OpenID, rechecks with hi, or fails; onHandled
     * gets true only when OpenID and token were obtained and verified.
     */
    internal fun handleAuthorizationCallback(
        activity: Activity,
        cmd: String?,
        ret: String?,
        onHandled: (Boolean) -> Unit = {}
    ) {
        onAuthorizationHostResumed(activity)
        logBind("QQ Music callback received, cmd=$cmd ret=$ret")
        if (cmd == "verify") {
            callerVerificationCompleted = isQMusicAuthCallbackSuccessful(cmd, ret)
            logBind("caller verification completed=$callerVerificationCompleted")
        }
        stopPrivacyAuthorizationFollowUp("callback cmd=$cmd ret=$ret")
        when (resolveQMusicAuthCallbackAction(cmd, ret)) {
            QMusicAuthCallbackAction.REQUEST_AUTH -> requestOpenIdAuthorization(onHandled)
            QMusicAuthCallbackAction.RECHECK_SERVICE -> {
                sayHiAndInitData()
                onHandled(false)
            }
            QMusicAuthCallbackAction.FAIL -> {
                logBind("QQ Music authorization callback failed, cmd=$cmd ret=$ret", true)
                onHandled(false)
            }
        }
    }

    private fun requestOpenIdAuthorization(onHandled: (Boolean) -> Unit = {}) {
        // Needs a live service; otherwise it tries hi, which returns early while unbound, and
        // reports false.
        if (!connected || qqmusicApi == null) {
            logBind("requestAuth deferred: QQ Music service is not connected", true)
            sayHiAndInitData()
            onHandled(false)
            return
        }
        val encryptString = openIdHelper.getEncryptString(System.currentTimeMillis().toString(), mScheme)
        if (encryptString == null) {
            logBind("requestAuth failed: encryptString is null", true)
            onHandled(false)
            return
        }
        val params = Bundle().apply {
            putString("encryptString", encryptString)
        }
        call("requestAuth", params = params) { result ->
            val code = result.getInt("code")
            if (code != 0) {
                logBind("requestAuth failed: ${qMusicErrorMessage(code, result.getString("error"))}", true)
                handleOperationFailure("requestAuth", result)
                onHandled(false)
                return@call
            }

            // The service returns an encrypted payload; a missing or undecryptable one reports
            // failure without touching openId or openToken.
            val decryptedString = result.getString("encryptString")
                ?.let(openIdHelper::decryptQQMEncryptString)
                .orEmpty()
            if (decryptedString.isBlank()) {
                logBind("requestAuth failed: encrypted result is empty or cannot be decrypted", true)
                onHandled(false)
                return@call
            }

            // Parsing and the sign and nonce check run inside runCatching, so a missing field or
            // failed check reports false; openId and openToken are assigned only after the check
            // passes.
            runCatching {
                JSONObject(decryptedString).also { json ->
                    check(OpenIDHelper.checkQMSign(json.getString("sign"), json.getString("nonce"))) {
                        "QQ Music signature check failed"
                    }
                    openId = json.getString("openId")
                    openToken = json.getString("openToken")
                }
            }.onSuccess {
                // After verification the hi check registers listeners, and any operation parked
                // for authorization is resumed.
                logBind("requestAuth succeeded, OpenID/OpenToken verified")
                sayHiAndInitData()
                resumePendingOperationAfterAuthorization()
                onHandled(true)
            }.onFailure {
                logBind("requestAuth result verification failed: ${it.message}", true)
                onHandled(false)
            }
        }
    }

    /**
     * Shared by queued operations and listener registration. Codes needing a UI step go through
     * commonOpen to request it. WAIT_FOR_PRIVACY restarts the flow only when
     * shouldRestartPrivacyAuthorizationForOperation allows it, given whether a foreground host
     * exists; otherwise the caller keeps waiting. Other codes are only logged.
     */
    internal fun handleOperationFailure(action: String, result: Bundle) {
        val code = result.getInt("code")
        when (resolveQMusicOpenAction(code, privacyAuthorizationActive)) {
            QMusicOpenAction.VERIFY_CALLER,
            QMusicOpenAction.LOGIN,
            QMusicOpenAction.AUTHORIZE_PRIVACY -> commonOpen(result)
            QMusicOpenAction.WAIT_FOR_PRIVACY -> {
                val foregroundRetry = shouldRestartPrivacyAuthorizationForOperation(
                    QMusicOpenAction.WAIT_FOR_PRIVACY,
                    currentAuthorizationHost() != null
                )
                if (foregroundRetry) {
                    logBind("$action retried in foreground after privacy dialog was dismissed; restart authorization")
                    stopPrivacyAuthorizationFollowUp("foreground operation retry")
                    startQQMusicAuthorizationFlow()
                } else {
                    logBind("$action is waiting for QQ Music privacy authorization")
                }
            }
            else -> logBind("$action failed: ${qMusicErrorMessage(code, result.getString("error"))}", true)
        }
    }

    /**
     * Picks the first UI step from two facts: a usable foreground host and a connected service.
     * When deferred, the step is stored without a notification and runs only when an Activity next
     * resumes: caller verification if connected, privacy consent otherwise.
     */
    private fun startQQMusicAuthorizationFlow() {
        val startupAction = resolveQMusicStartupAction(
            currentAuthorizationHost() != null,
            connected
        )
        // appId must already be set by bindQmusic; only its last four characters are logged.
        logBind("start QQ Music authorization flow: action=$startupAction connected=$connected " +
            "appId=${appId.takeLast(4)} pkg=${context?.packageName}")
        when (startupAction) {
            QMusicStartupAction.START_PRIVACY_AND_VERIFY_WHEN_CONNECTED ->
                requestQMusicUiAction(QMusicUiAction.AUTHORIZE_PRIVACY)
            QMusicStartupAction.START_AND_VERIFY ->
                requestQMusicUiAction(QMusicUiAction.VERIFY_CALLER)
            QMusicStartupAction.DEFER_UNTIL_FOREGROUND -> {
                pendingUiAction = when {
                    connected -> QMusicUiAction.VERIFY_CALLER
                    else -> QMusicUiAction.AUTHORIZE_PRIVACY
                }
                logBind("QQ Music startup deferred until Demo returns to foreground")
            }
        }
    }

    /**
     * Arms the poll with a deadline 120 s ahead and a first poll in 1.5 s. Example: started at
     * elapsedRealtime 10_000 ms gives a deadline of 130_000 ms and a first poll near 11_500 ms.
     * Removing first keeps a single poll queued when called again.
     */
    private fun startPrivacyAuthorizationFollowUp() {
        privacyAuthorizationActive = true
        privacyFollowUpDeadlineElapsedMs = SystemClock.elapsedRealtime() + PRIVACY_FOLLOW_UP_TIMEOUT_MS
        handler.removeCallbacks(privacyFollowUpRunnable)
        handler.postDelayed(privacyFollowUpRunnable, PRIVACY_FOLLOW_UP_INTERVAL_MS)
        logBind("privacy authorization follow-up started")
    }

    /**
     * Stops polling and clears the verify-dispatched mark together, so the next flow can dispatch
     * verification again.
     */
    private fun stopPrivacyAuthorizationFollowUp(reason: String) {
        val wasActive = privacyAuthorizationActive
        privacyAuthorizationActive = false
        verificationAlreadyDispatched = false
        privacyFollowUpDeadlineElapsedMs = 0L
        handler.removeCallbacks(privacyFollowUpRunnable)
        if (wasActive) logBind("privacy authorization follow-up stopped: $reason")
    }

    private fun schedulePrivacyAuthorizationFollowUp() {
        // Reschedules only while active, so a poll stopped meanwhile is not revived.
        if (!privacyAuthorizationActive) return
        handler.removeCallbacks(privacyFollowUpRunnable)
        handler.postDelayed(privacyFollowUpRunnable, PRIVACY_FOLLOW_UP_INTERVAL_MS)
    }

    /**
     * One poll step. Past the deadline it stops for good; without a service it waits another
     * interval. Otherwise it calls hi with privacy treated as active and follows the classified
     * code.
     */
    private fun checkPrivacyAuthorizationProgress() {
        if (!privacyAuthorizationActive) return
        if (SystemClock.elapsedRealtime() >= privacyFollowUpDeadlineElapsedMs) {
            stopPrivacyAuthorizationFollowUp("timeout")
            logBind("privacy authorization follow-up timed out", true)
            return
        }
        if (!connected || qqmusicApi == null) {
            schedulePrivacyAuthorizationFollowUp()
            return
        }
        val params = Bundle().apply {
            putInt("sdkVersionCode", 10000)
            putString("platformType", Config.BIND_PLATFORM)
        }
        call("hi", params = params, async = false) { result ->
            val code = result.getInt("code")
            val action = resolveQMusicOpenAction(code, true)
            logBind("privacy authorization follow-up code=$code action=$action")
            when (action) {
                // Authorization is complete, so listeners are registered and a parked operation
                // resumes.
                QMusicOpenAction.SUCCESS -> {
                    stopPrivacyAuthorizationFollowUp("authorization complete")
                    initListener()
                    resumePendingOperationAfterAuthorization()
                }
                QMusicOpenAction.VERIFY_CALLER -> {
                    // When verification was already sent, keep polling for its callback; otherwise
                    // stop and request verification as the next UI step.
                    if (shouldWaitForDispatchedVerifyCallback(action, verificationAlreadyDispatched)) {
                        logBind("privacy agreed; START_AND_VERIFY already dispatched, wait for QQ Music verify callback")
                        schedulePrivacyAuthorizationFollowUp()
                    } else {
                        stopPrivacyAuthorizationFollowUp("privacy agreed")
                        requestQMusicUiAction(QMusicUiAction.VERIFY_CALLER)
                    }
                }
                QMusicOpenAction.LOGIN -> {
                    stopPrivacyAuthorizationFollowUp("login required")
                    requestQMusicUiAction(QMusicUiAction.LOGIN)
                }
                QMusicOpenAction.FAIL -> {
                    stopPrivacyAuthorizationFollowUp("unexpected code=$code")
                    logBind("privacy authorization follow-up failed: ${qMusicErrorMessage(code, result.getString("error"))}", true)
                }
                // Still waiting on the privacy screen, so poll again.
                QMusicOpenAction.AUTHORIZE_PRIVACY,
                QMusicOpenAction.WAIT_FOR_PRIVACY -> schedulePrivacyAuthorizationFollowUp()
            }
        }
    }

    /**
     * Runs through the operation queue, so it waits for binding and authorization first.
     * Configuration and install status are checked by bindQmusic only while the service is not
     * connected, and a failed bind reaches onResult as a failure carrying that code's message.
     */
    fun playMusic(mid: String, onResult: (success: Boolean, reason: String?) -> Unit) {
        val params = Bundle().apply {
            putStringArrayList("midList", arrayListOf(mid))
        }
        enqueueQMusicOperation(
            action = "playSongMid",
            params = params,
            isAccepted = { code -> isQMusicPlayAccepted(code) },
            onResult = { result ->
                val code = result.getInt("code")
                val success = isQMusicPlayAccepted(code)
                onResult(success, if (success) null else qMusicErrorMessage(code, result.getString("error")))
            }
        )
    }

    /**
     * Context and install status are checked before queuing and reported through the code
     * parameter; queued results pass the service code.
     */
    fun playMusicList(
        midList: ArrayList<String>,
        index: Int?,
        onResult: (success: Boolean, reason: String?, code: Int?) -> Unit
    ) {
        val installed = checkQQMusicInstalled() ?: run {
            onResult(false, null, NOT_SET_CONTEXT)
            return
        }
        if (!installed) {
            onResult(false, null, NOT_INSTALL)
            return
        }
        val params = Bundle().apply {
            putStringArrayList("midList", midList)
            // A null index starts at the first song.
            putInt("index", index ?: 0)
        }
        enqueueQMusicOperation(
            action = "playSongMidAtIndex",
            params = params,
            isAccepted = { code -> isQMusicPlayAccepted(code) },
            onResult = { result ->
                val code = result.getInt("code")
                val success = isQMusicPlayAccepted(code)
                onResult(success, if (success) null else qMusicErrorMessage(code, result.getString("error")), code)
            }
        )
    }

    fun playNext() {
        executeControl("skipToNext")
    }

    fun playPrevious() {
        executeControl("skipToPrevious")
    }

    fun resumePlay() {
        executeControl("playMusic")
    }

    fun pauseMusic() {
        executeControl("pauseMusic")
    }

    fun stopMusic() {
        executeControl("stopMusic")
    }

    /**
     * Transport commands run synchronously through the queue; callers get no result, so a failure
     * after waiting is only logged.
     */
    private fun executeControl(action: String) {
        enqueueQMusicOperation(
            action = action,
            async = false,
            isAccepted = { code -> isQMusicPlayAccepted(code) },
            onResult = { result ->
                val code = result.getInt("code")
                if (!isQMusicPlayAccepted(code)) {
                    logBind("$action failed after authorization: ${qMusicErrorMessage(code)}", true)
                }
            }
        )
    }

    /**
     * Called while the active operation needs the service. The bind result is posted to the main
     * thread; if the operation has finished meanwhile, for example by timeout, the queue just
     * moves on. A failed bind completes it with the bind code, or 2 when none is given; success
     * re-enters continueActiveOperation.
     */
    private fun bindForPendingOperation(operation: PendingQMusicOperation) {
        if (operationBindingInProgress) return
        operationBindingInProgress = true
        logBind("${operation.action} #${operation.id} requires service binding")
        bindQmusic { success, code ->
            handler.post {
                operationBindingInProgress = false
                val activeOperation = activeOperation
                if (activeOperation == null) {
                    startNextOperationIfIdle()
                } else if (!success) {
                    logBind(
                        "${activeOperation.action} #${activeOperation.id} bind failed code=$code",
                        true
                    )
                    completeActiveOperation(failureResult(code ?: 2, "service binding failed"))
                } else {
                    continueActiveOperation(activeOperation)
                }
            }
        }
    }

    // 将搜索类型映射为 QQ 音乐接口使用的数值
    fun searchSong(
        keyword: String,
        isFirstPage: Boolean,
        searchType: QMusicSearchType? = QMusicSearchType.SEARCH_TYPE_SONG,
        onResult: (List<Data.Song>) -> Unit
    ) {
        // A null searchType is treated as song search.
        val nativeType = when (searchType ?: QMusicSearchType.SEARCH_TYPE_SONG) {
            QMusicSearchType.SEARCH_TYPE_SONG -> 0
            QMusicSearchType.SEARCH_TYPE_MV -> 4
            QMusicSearchType.SEARCH_TYPE_FOLDER -> 3
            QMusicSearchType.SEARCH_TYPE_SIMILAR_SONG -> 9
            QMusicSearchType.SEARCH_TYPE_SINGER -> 1
            QMusicSearchType.SEARCH_TYPE_ALBUM -> 2
            QMusicSearchType.SEARCH_TYPE_LYRIC -> 7
            QMusicSearchType.SEARCH_TYPE_MIX -> 100
            QMusicSearchType.SEARCH_TYPE_USER -> 8
            QMusicSearchType.SEARCH_TYPE_MIX_NEW -> 101
        }
        val params = Bundle().apply {
            putString("keyword", keyword)
            putInt(
                "searchType",
                nativeType
            )
            putBoolean("firstPage", isFirstPage)
        }
        // Only code 0 counts as success; data is parsed as a JSON list of songs, and both a failed
        // search and a null parse give an empty list.
        enqueueQMusicOperation(
            action = "search",
            params = params,
            isAccepted = { code -> code == 0 },
            onResult = { result ->
                val code = result.getInt("code")
                if (code == 0) {
                    val songs: List<Data.Song>? = GsonUtils.fromJson(
                        result.getString("data"),
                        GsonUtils.getListType(Data.Song::class.java)
                    )
                    onResult(songs ?: emptyList())
                } else {
                    logBind("search failed: ${qMusicErrorMessage(code, result.getString("error"))}", true)
                    onResult(emptyList())
                }
            }
        )
    }

    /**
     * Checks context and install status first. The callback receives success, a flag that is true
     * only when the call succeeded and its data equals 4, the error text and the code.
     */
    fun qqMusicPlaybackState(onResult: (Boolean, Boolean, String?, Int?) -> Unit) {
        val installed = checkQQMusicInstalled() ?: run {
            onResult(false, false, null, NOT_SET_CONTEXT)
            return
        }
        if (!installed) {
            onResult(false, false, null, NOT_INSTALL)
            return
        }

        enqueueQMusicOperation(
            action = "getPlaybackState",
            params = Bundle(),
            async = false,
            isAccepted = { code -> code == 0 },
            onResult = { result ->
                val code = result.getInt("code")
                val success = code == 0
                onResult(success, success && result.getInt("data") == 4, result.getString("error"), code)
            }
        )
    }

    /**
     * All public requests pass through here. Calls from other threads are re-posted so queuing
     * happens on the main thread, and the new operation starts at once if nothing is active.
     */
    private fun enqueueQMusicOperation(
        action: String,
        params: Bundle? = null,
        async: Boolean = true,
        isAccepted: (Int) -> Boolean,
        onResult: (Bundle) -> Unit
    ) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { enqueueQMusicOperation(action, params, async, isAccepted, onResult) }
            return
        }
        val operation = PendingQMusicOperation(
            id = nextOperationId++,
            action = action,
            params = params,
            async = async,
            isAccepted = isAccepted,
            onResult = onResult
        )
        queuedOperations.addLast(operation)
        logBind("${operation.action} #${operation.id} queued")
        startNextOperationIfIdle()
    }

    /**
     * Promotes the oldest queued operation when the slot is free and restarts the timeout for it.
     */
    private fun startNextOperationIfIdle() {
        if (activeOperation != null) return
        val operation = queuedOperations.pollFirst() ?: return
        activeOperation = operation
        handler.removeCallbacks(operationAuthorizationTimeout)
        handler.postDelayed(operationAuthorizationTimeout, OPERATION_AUTHORIZATION_TIMEOUT_MS)
        continueActiveOperation(operation)
    }

    /**
     * Ignores a stale operation or one already sent. With the service ready it marks the operation
     * in flight and executes it; otherwise it binds first, or waits until
     * resumePendingOperationAfterAuthorization or the timeout acts on it.
     */
    private fun continueActiveOperation(operation: PendingQMusicOperation) {
        if (activeOperation !== operation || operation.inFlight) return
        when (resolveQMusicOperationDispatch(connected && qqmusicApi != null)) {
            QMusicOperationDispatch.BIND_SERVICE -> bindForPendingOperation(operation)
            QMusicOperationDispatch.EXECUTE -> {
                operation.waitingForAuthorization = false
                operation.inFlight = true
                call(operation.action, operation.params, operation.async) { result ->
                    // 结果统一切回主线程处理
                    handler.post { handleOperationResult(operation, result) }
                }
            }
            QMusicOperationDispatch.WAIT_FOR_AUTHORIZATION -> Unit
        }
    }

    /**
     * Results for an operation that is no longer active are dropped; an accepted code completes
     * it.
     */
    private fun handleOperationResult(operation: PendingQMusicOperation, result: Bundle) {
        if (activeOperation !== operation) return
        operation.inFlight = false
        val code = result.getInt("code")
        if (operation.isAccepted(code)) {
            completeActiveOperation(result)
            return
        }

        // A lost connection is retried by reconnecting at most twice: the first two such results
        // re-enter continueActiveOperation, and the third falls through to the authorization
        // handling below.
        if (
            code == 2 &&
            result.getString("error") == "service not connected" &&
            operation.reconnectRetries < 2
        ) {
            operation.reconnectRetries++
            logBind(
                "${operation.action} #${operation.id} lost service before execution; " +
                    "reconnect retry=${operation.reconnectRetries}"
            )
            continueActiveOperation(operation)
            return
        }

        // Dispatch is resolved as if connected, so only the code's action decides between waiting
        // and finishing.
        val action = resolveQMusicOpenAction(code, privacyAuthorizationActive)
        when (
            resolveQMusicOperationDispatch(
                true,
                action
            )
        ) {
            QMusicOperationDispatch.WAIT_FOR_AUTHORIZATION -> {
                // Example: retries at 0, 1 and 2 each park the operation; the fourth such result
                // finds 3 and completes with the failure.
                if (operation.authorizationRetries >= MAX_OPERATION_AUTHORIZATION_RETRIES) {
                    logBind(
                        "${operation.action} #${operation.id} authorization retry limit reached",
                        true
                    )
                    completeActiveOperation(result)
                    return
                }
                operation.authorizationRetries++
                operation.waitingForAuthorization = true
                logBind(
                    "${operation.action} #${operation.id} waits for authorization, " +
                        "action=$action retry=${operation.authorizationRetries}"
                )
                // handleOperationFailure requests the UI step; the operation stays active until it
                // is resumed after authorization or the timeout fires.
                handleOperationFailure(operation.action, result)
            }
            else -> {
                handleOperationFailure(operation.action, result)
                completeActiveOperation(result)
            }
        }
    }

    /**
     * A host that is finishing or destroyed cannot launch UI steps and counts as absent.
     */
    private fun currentAuthorizationHost(): Activity? = authorizationHost.get()
        ?.takeUnless { it.isFinishing || it.isDestroyed }

    /**
     * Re-runs the active operation only if it was parked for authorization; clearing the flag
     * first makes later calls return early.
     */
    private fun resumePendingOperationAfterAuthorization() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { resumePendingOperationAfterAuthorization() }
            return
        }
        val operation = activeOperation ?: return
        if (!operation.waitingForAuthorization) return
        logBind("${operation.action} #${operation.id} resumes after authorization")
        operation.waitingForAuthorization = false
        continueActiveOperation(operation)
    }

    /**
     * Clears the active slot and its timeout before calling back, so the callback can queue new
     * work; a throwing callback is logged and the queue still advances.
     */
    private fun completeActiveOperation(result: Bundle) {
        val operation = activeOperation ?: return
        activeOperation = null
        handler.removeCallbacks(operationAuthorizationTimeout)
        logBind("${operation.action} #${operation.id} completed, code=${result.getInt("code")}")
        runCatching { operation.onResult(result) }.onFailure {
            logBind("${operation.action} callback failed: ${it.message}", true)
        }
        startNextOperationIfIdle()
    }

    /**
     * Collects every callback first, empties the active slot and queue, then calls each with code
     * 8, so callbacks see no stale entries.
     */
    private fun failAllPendingOperations() {
        handler.removeCallbacks(operationAuthorizationTimeout)
        val callbacks = buildList {
            activeOperation?.let { add(it.onResult) }
            queuedOperations.forEach { add(it.onResult) }
        }
        activeOperation = null
        queuedOperations.clear()
        operationBindingInProgress = false
        val result = failureResult(8, "SDK was unbound")
        callbacks.forEach { callback -> runCatching { callback(result) } }
    }

    private fun failureResult(code: Int, message: String): Bundle = Bundle().apply {
        putInt("code", code)
        putString("error", message)
    }


    /**
     * Single path to the service. Without a connection it answers at once with code 2, which the
     * queue treats as reconnectable. A null synchronous result or any exception becomes a code-8
     * failure, so onReturn never receives null.
     */
    private fun call(
        action: String,
        params: Bundle? = null,
        async: Boolean = true,
        onReturn: (Bundle) -> Unit
    ) {
        if (!connected || qqmusicApi == null) {
            onReturn(failureResult(2, "service not connected"))
            return
        }
        try {
            if (async) {
                qqmusicApi?.executeAsync(action, params, object : IQQMusicApiCallback.Stub() {
                    override fun onReturn(returnData: Bundle?) {
                        onReturn.invoke(returnData ?: Bundle())
                    }
                })
            } else {
                // execute blocks the calling thread until the service answers.
                val returnData = qqmusicApi?.execute(action, params)
                onReturn.invoke(returnData ?: failureResult(8, "$action returned null"))
            }
        } catch (e: Exception) {
            logBind("$action execute exception=${e.message}", true)
            onReturn(failureResult(8, e.message ?: "$action execute exception"))
        }
    }

    /**
     * Runs on the main thread after a successful bind. The connected state is set and the retry
     * cycle cleared before bind callbacks run, so operations continued afterwards see a live
     * service. Linking to death lets binder death trigger a rebind, and a verification deferred
     * from privacy startup is sent before the hi check.
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        logBind("onServiceConnected name=$name")
        qqmusicApi = IQQMusicApi.Stub.asInterface(service)
        isBindQQMusicService = true
        connected = true
        clearBindingState()
        try {
            service.linkToDeath(deathRecipient, 0)
            logBind("linkToDeath success")
        } catch (e: Exception) {
            logBind("linkToDeath failed: ${e.message}", true)
        }
        notifyBindResult(true, null)

        logBind("[verify-diag] about to call init(BIND_PLATFORM=${Config.BIND_PLATFORM})")
        CommonCmd.init(Config.BIND_PLATFORM)

        if (verifyWhenServiceConnected) {
            verifyWhenServiceConnected = false
            // Verification is sent with the application context here, not an Activity.
            context?.let { boundContext ->
                logBind("[verify-diag] service connected after privacy startup; dispatch START_AND_VERIFY now")
                verifyCallerRequest(boundContext)
            }
        }

        logBind("[verify-diag] init done, calling sayHiAndInitData")
        sayHiAndInitData()
    }

    /**
     * The system will not reconnect a dead binding, so it is unbound and a fresh bind is scheduled
     * without relaunching QQ Music.
     */
    override fun onBindingDied(name: ComponentName?) {
        logBind("onBindingDied name=$name")
        resetConnectionState()
        // unbindService throws for a connection that is not registered; that is logged and
        // ignored.
        runCatching { context?.unbindService(this) }.onFailure {
            logBind("onBindingDied unbindService ignored: ${it.message}")
        }
        scheduleRetryBind(false)
    }

    /**
     * Only the handle is dropped; the binding stays, and onServiceConnected runs again if the
     * service comes back.
     */
    override fun onServiceDisconnected(name: ComponentName) {
        logBind("onServiceDisconnected name=$name")
        resetConnectionState()
    }

    /**
     * Tears everything down for a later fresh bind. Pending operations are failed first, then
     * every handler task is removed, including bind retries, privacy polls, timeouts and posted
     * results, so none of them runs after unbinding.
     */
    fun unbindQMusic() {
        logBind("unbindQMusic called")
        // 结束所有排队中的操作
        failAllPendingOperations()

        // 清空所有尚未触发的延迟任务
        handler.removeCallbacksAndMessages(null)
        privacyAuthorizationActive = false
        privacyFollowUpDeadlineElapsedMs = 0L
        pendingUiAction = null
        verificationAlreadyDispatched = false
        callerVerificationCompleted = false
        verifyWhenServiceConnected = false
        lastBusinessHostClass = null
        authorizationHost.clear()
        cancelAuthorizationNotification()

        // Runs before resetConnectionState clears qqmusicApi, which is needed to reach the binder.
        runCatching {
            qqmusicApi?.asBinder()?.unlinkToDeath(deathRecipient, 0)
        }.onFailure {
            logBind("unlinkToDeath ignored: ${it.message}")
        }

        // `unbindService` is called whenever QQ Music is installed; an unregistered connection only throws and is logged.
        if (checkQQMusicInstalled() == true) {
            try {
                context?.unbindService(this)
            } catch (e: Exception) {
                logBind("unbindQMusic unbindService exception=${e.message}", true)
            }
        }
        resetConnectionState()
        clearBindingState()
        // Reported last, after state is reset, so a callback that binds again starts a clean
        // cycle; waiting callers get false with no code.
        notifyBindResult(false, null)
    }
}
