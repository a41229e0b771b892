/*
 * Keeps one watch connection alive through the SJUniWatch SDK. setDevice and performConnect start
 * a chain that authenticates, syncs device settings, sends user info, and then watches the SDK
 * connect state; RetryHandler turns each failure into a delayed resubscription or a final
 * DISCONNECTED. State changes reach subscribers through observeState and failures through
 * observeErrors. The adapter-enabled, foreground and screen-on triggers call setDevice again for
 * the remembered device when disconnectedCause allows auto-reconnect. Every chain captures a
 * connectId so callbacks from a replaced chain change nothing, and release must be called to
 * dispose subscriptions and unregister the receiver.
 */
package com.pritezo.wearkit.shenju.util

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.base.sdk.entity.WmDevice
import com.base.sdk.entity.WmDeviceModel
import com.base.sdk.entity.apps.WmConnectState
import com.base.sdk.entity.apps.WmConnectStateInfo
import com.polidea.rxandroidble3.exceptions.BleAdapterDisabledException
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.dornerex.sdk.SJUniWatch
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import com.pritezo.wearkit.base.isForegroundRecently
import com.pritezo.wearkit.base.connector.AuthMode
import com.pritezo.wearkit.base.connector.AutoReconnectMode
import com.pritezo.wearkit.base.connector.ConnectorError
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.connector.DisconnectedCause
import com.pritezo.wearkit.base.connector.InterruptedConnectionException
import com.pritezo.wearkit.base.rx.CompletableRetryDelay
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import timber.log.Timber

/**
 * The storage passed in is shared by authState and pipeline and is not kept as a field here.
 */
class BaseConnector2(
    private val application: Application,
    private val lifecycleObserver: ProcessLifecycleObserver,
    private val bluetoothHelper: BluetoothHelper,
    storage: ConnectionStorage,
    private val rawSDK: SJUniWatch
) {

    /**
     * Null means no device is selected. performConnect sets it and performClose clears it, but
     * disconnect keeps it so that a later trigger or reconnect can resume.
     */
    private var currentDevice: String? = null

    @get:Synchronized
    val device: String?
        get() = currentDevice

    /**
     * Id of the chain that is allowed to change state. Ids come from CONNECT_ID_SEQ starting at 1,
     * so INITIAL_CONNECT_ID means no chain owns the state.
     */
    private var connectId = INITIAL_CONNECT_ID
    private var connectDisposable: Disposable? = null
    private var userInfoDisposable: Disposable? = null

    fun observeErrors(): Observable<ConnectorError> = errorSubject

    /**
     * Read at retry time by RetryHandler, classifyError and the final error handler, so a change
     * affects the next failure of a running chain.
     */
    var autoReconnectMode: AutoReconnectMode = AutoReconnectMode.BALANCED

    private var reconnectIntervalMs = DEFAULT_RECONNECT_INTERVAL_MS

    /**
     * Any emission during construction finds currentDevice still null and does nothing. Calling
     * setDevice with the same device does not restart a connection that is at or above CONNECTING.
     */
    private val adapterEnabledDisposable = bluetoothHelper.observeAdapterEnabled(false)
        .subscribe { adapterEnabled ->
            if (adapterEnabled) {
                synchronized(this) {
                    currentDevice?.let { d ->
                        Timber.tag(TAG).i("_disconnectedCause:%s", disconnectedCause)
                        if (disconnectedCause.isAllowAutoReconnect()) {
                            Timber.tag(TAG).i("adapterEnabled device{%s}", d)
                            setDevice(d)
                        } else {
                            Timber.tag(TAG).i("adapterEnabled skip")
                        }
                    }
                }
            }
        }

    private val foregroundDisposable: Disposable =
        lifecycleObserver.observeIsForeground().subscribe { isForeground ->
            if (isForeground) {
                synchronized(this) {
                    currentDevice?.let { d ->
                        Timber.tag(TAG).i("_disconnectedCause:%s", disconnectedCause)
                        if (disconnectedCause.isAllowAutoReconnect()) {
                            Timber.tag(TAG).i("isForeground device{%s}", d)
                            setDevice(d)
                        } else {
                            Timber.tag(TAG).i("isForeground skip")
                        }
                    }
                }
            }
        }

    /**
     * The lock is taken on this@BaseConnector2 because a plain this inside the object expression
     * would be the receiver.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == Intent.ACTION_SCREEN_ON) {
                synchronized(this@BaseConnector2) {
                    currentDevice?.let { d ->
                        Timber.tag(TAG).i("_disconnectedCause:%s", disconnectedCause)
                        if (disconnectedCause.isAllowAutoReconnect()) {
                            Timber.tag(TAG).i("screenOn device{%s}", d)
                            setDevice(d)
                        } else {
                            Timber.tag(TAG).i("screenOn skip")
                        }
                    }
                }
            }
        }
    }

    init {
        // Registered for the lifetime of the connector; release unregisters it.
        application.registerReceiver(screenReceiver, IntentFilter(Intent.ACTION_SCREEN_ON))

        Timber.tag(TAG).i("create %d", hashCode())
    }

    fun release() {
        Timber.tag(TAG).i("release")
        // close runs first so subscribers see DISCONNECTED before the state-related subscriptions
        // and pipeline are disposed.
        close()
        adapterEnabledDisposable.dispose()
        foregroundDisposable.dispose()
        application.unregisterReceiver(screenReceiver)
        pipeline.dispose()
    }

    /**
     * Called from doFinally of each connect chain, so it runs whether the chain ends with an error
     * or is disposed.
     */
    private fun resetSdkDevice() {
        rawSDK.disconnect()
        rawSDK.setAppCurrentDevice(WmDevice(WmDeviceModel.SJ_WATCH))
    }

    fun setReconnectInterval(v: Int) {
        // Seconds are turned into milliseconds, and values below 1 become 1, e.g. 3 gives 3000 and
        // 0 gives 1000.
        reconnectIntervalMs = v.coerceAtLeast(1) * 1000
    }

    /**
     * PublishSubject only delivers later items, which is why updateConfig prepends the current
     * state. Serializing lets several threads call onNext without overlapping.
     */
    private val stateSubject: Subject<ConnectorState> = PublishSubject.create<ConnectorState>().toSerialized()
    private val errorSubject: Subject<ConnectorError> = PublishSubject.create<ConnectorError>().toSerialized()

    // Retry counting and next retry time
    private val retryCount = AtomicInteger(0)
    /**
     * Wall-clock time of the scheduled retry; 0 means none is scheduled. setDevice reads it to
     * avoid restarting a retry that is due soon.
     */
    private val nextRetryTime = AtomicLong(0L)

    val nextRetryTimeMillis: Long
        get() = nextRetryTime.get()

    fun observeState(): Observable<ConnectorState> = stateSubject

    private var currentState = ConnectorState.DISCONNECTED

    /**
     * Set by close, disconnect and a retry abort; a new performConnect does not reset it, so the
     * triggers keep skipping until one of those sets an allowing cause.
     */
    @Volatile
    var disconnectedCause: DisconnectedCause = DisconnectedCause.InitState
        private set

    val authState = AuthFlow(rawSDK, storage)
    val pipeline = DeviceConfigFeature(rawSDK, this, storage)
    val userInfoUpdater = UserInfoUpdater(rawSDK)

    /**
     * Private helper for the connection sequence
     */
    private fun observeConnectState(device: String): Observable<Unit> {
        // Prepending the current state makes the check run at once instead of waiting for the next
        // change. The result emits Unit for each BIND_SUCCESS and fails at the first other state,
        // which sends the chain to retryWhen.
        return rawSDK.observeConnectState
            .startWithItem(WmConnectStateInfo(rawSDK.connectState))
            .map(ConnectStateChecker(device, bluetoothHelper))
    }

    @get:Synchronized
    val state: ConnectorState
        get() = currentState

    @Synchronized
    private fun setState(state: ConnectorState) {
        // Equal states are dropped so subscribers only see real changes. The lock is re-entrant,
        // so callers that already hold it can call this.
        if (this.currentState != state) {
            Timber.tag(TAG).i("notifyStateChange:%s", state.toString())
            this.currentState = state
            stateSubject.onNext(state)
        }
    }

    /**
     * Cancels the running connection and forgets the device.
     * The state only turns to [ConnectorState.DISCONNECTED] when [performConnectContinue] is false.
     */
    @Synchronized
    private fun performClose(performConnectContinue: Boolean) {
        Timber.tag(TAG).i("performClose %s,%b (Thread:%s)", currentDevice, performConnectContinue, Thread.currentThread().name)
        // Disposing runs the chain's doFinally, which disconnects the SDK. Resetting connectId
        // makes late callbacks from that chain no-ops.
        connectDisposable?.dispose()
        connectDisposable = null
        connectId = INITIAL_CONNECT_ID
        currentDevice = null
        // With true the caller restarts the same device at once, so no DISCONNECTED is emitted
        // before the new CONNECTING.
        if (!performConnectContinue) {
            setState(ConnectorState.DISCONNECTED)
        }
    }

    /**
     * Sets the device to connect to; null closes the current connection.
     */
    @Synchronized
    fun setDevice(device: String?) {
        Timber.tag(TAG).i("setDevice old=%s new=%s", currentDevice, device)
        if (device != null) {
            currentDevice?.let { currentDevice ->
                val isSameDevice = currentDevice == device
                if (isSameDevice) {
                    // Uses the enum ordering, so any state from CONNECTING upward counts as
                    // already in progress.
                    if (currentState >= ConnectorState.CONNECTING) {
                        Timber.tag(TAG).i("device %s is %s", device, currentState.toString())
                        return
                    }
                    // Connection is about to be retried, so I don't make any action.
                    if (currentState == ConnectorState.PRE_CONNECTING) {
                        // Example: interval 5000 and a retry due in 3000 ms leads to a return. A
                        // past time (0 or below) or a background backoff further away than the
                        // interval, e.g. 14000 ms, makes it close and reconnect now.
                        val milsUntilNextTry = nextRetryTime.get() - System.currentTimeMillis()
                        if (milsUntilNextTry in 1..reconnectIntervalMs) {
                            Timber.tag(TAG).i("device %s is trying soon", device)
                            return
                        }
                    }
                }
                // A different device gets performClose(false) and so a DISCONNECTED before the new
                // connection.
                performClose(isSameDevice)
            }
            performConnect(device)

        } else {
            // With no current device, null does nothing and emits no state.
            currentDevice?.let { performClose(false) } ?: return
        }
    }

    fun close() {
        Timber.tag(TAG).i("close")
        // Set before clearing the device so the auto-reconnect triggers treat the end as
        // deliberate.
        disconnectedCause = DisconnectedCause.ActiveClose
        setDevice(null)
    }

    fun isAuthenticated(): Boolean {
        return authState.isBindMode()
    }

    fun updateConfig(
        address: String,
        authMode: AuthMode,
        bindMode: String?,
        userId: String,
        isMale: Boolean,
        age: Int,
        heightCm: Float,
        weightKG: Float
    ) {
        // Authentication changes
        val authChanged = authState.applyAuth(authMode, bindMode, userId)
        Timber.tag(TAG).i("authChanged:%b", authChanged)
        // Closing first makes the setDevice call at the end start a fresh connection under the new
        // auth.
        if (authChanged) {
            close()
        }

        // User info changes are applied to the SDK once the state becomes CONNECTED
        val changed = userInfoUpdater.updateUserInfo(isMale, age, heightCm, weightKG)
        // Read after a possible close, so an auth change always skips the separate apply below.
        // Below PRE_CONNECTED no apply is scheduled here; the connect chain runs applyUserInfo
        // after syncDevice.
        val currentState = this.currentState
        Timber.tag(TAG).i("userInfoChanged:%b state:%s", changed, currentState)
        if (changed && currentState >= ConnectorState.PRE_CONNECTED) {
            userInfoDisposable?.dispose()
            // A newer change disposes the pending apply. It waits up to 30 s for CONNECTED, fails
            // if the state drops below PRE_CONNECTED, and retries the apply with
            // CompletableRetryDelay(3, 1000) guarded by the SDK still reporting BIND_SUCCESS.
            userInfoDisposable = stateSubject
                .startWithItem(state)
                .filter(ConnectedStateFilter)
                .firstOrError()
                .timeout(30, TimeUnit.SECONDS)
                .flatMapCompletable {
                    userInfoUpdater.applyUserInfo().retryWhen(
                        CompletableRetryDelay(3, 1000) {
                            rawSDK.connectState == WmConnectState.BIND_SUCCESS
                        }
                    )
                }
                .doOnSubscribe(ApplyStartLogger)
                .doOnDispose {
                    onApplyUserInfoCancel()
                }
                .subscribe({
                    onApplyUserInfoSuccess()
                }, ApplyErrorLogger)
        }

        // Device updates (can trigger reconnection)
        setDevice(address)
    }

    @Synchronized
    fun disconnect(disconnectedCause: DisconnectedCause.ActiveDisconnect) {
        // Unlike performClose it keeps currentDevice, so reconnect or a trigger can resume if the
        // recorded cause allows it.
        val device = currentDevice ?: return
        this.disconnectedCause = disconnectedCause
        Timber.tag(TAG).i("disconnect %s,%s (Thread:%s)", device, disconnectedCause, Thread.currentThread().name)
        connectDisposable?.dispose()
        connectDisposable = null
        connectId = INITIAL_CONNECT_ID
        setState(ConnectorState.DISCONNECTED)
    }

    @Synchronized
    fun performConnect(device: String) {
        Timber.tag(TAG).i("performConnect %s (Thread:%s)", device, Thread.currentThread().name)
        // Callers are expected to have closed any previous device first; this only logs, it does
        // not close.
        if (currentDevice != null) Timber.tag(TAG).w("performConnect but device not null")
        // Reset retry count and next scheduled time
        retryCount.set(0)
        nextRetryTime.set(0L)

        // The sequence is shared by all instances, so ids never repeat within the process.
        val id = CONNECT_ID_SEQ.incrementAndGet()
        connectId = id
        currentDevice = device

        // --- The Flow Pipeline ---
        connectDisposable = authState.execute(device)
            .doOnSubscribe {
                Timber.tag(TAG).i("connectStart (Thread:%s)", Thread.currentThread().name)
                synchronized(this) {
                    if (id == connectId) {
                        setState(ConnectorState.CONNECTING)
                    } else {
                        Timber.tag(TAG).w("connectStart connectId except:%d , but:%d", id, connectId)
                    }
                }
            }
            .doOnComplete { onConnectSuccess(id) }
            .andThen(pipeline.syncDevice(device))
            .andThen(userInfoUpdater.applyUserInfo())
            .andThen(Observable.defer { observeConnectState(device) })
            .retryWhen { errors -> errors.flatMap(RetryHandler(id)) }
            .doFinally { resetSdkDevice() }
            .subscribe(
                {
                    // Final Success
                    Timber.tag(TAG).i("connectPrepared (Thread:%s)", Thread.currentThread().name)
                    synchronized(this) {
                        // Runs on every BIND_SUCCESS emission and clears the retry counters, so
                        // backoff restarts from attempt 0 after a good connection.
                        if (id == connectId) {
                            setState(ConnectorState.CONNECTED)
                            retryCount.set(0)
                            nextRetryTime.set(0L)
                        } else {
                            Timber.tag(TAG).w("connectPrepared connectId except:%d , but:%d", id, connectId)
                        }
                    }
                },
                { error ->
                    // Final Failure (Manual stop or retries exhausted)
                    if (error is InterruptedConnectionException || !autoReconnectMode.canRetryContinue()) {
                        synchronized(this) {
                            if (id == connectId) {
                                setDevice(null)
                            } else {
                                Timber.tag(TAG).w("connectError connectId except:%d , but:%d", id, connectId)
                            }
                        }
                    }
                }
            )
    }

    private fun onConnectSuccess(id: Int) {
        Timber.tag(TAG).i("connectSuccess (Thread:%s)", Thread.currentThread().name)
        synchronized(this) {
            if (id == connectId) {
                setState(ConnectorState.PRE_CONNECTED)
            } else {
                Timber.tag(TAG).w("connectSuccess connectId except:%d , but:%d", id, connectId)
            }
        }
    }

    // Decides whether and when a failed connection is retried
    private inner class RetryHandler(private val id: Int) : Function<Throwable, ObservableSource<out Long>> {
        override fun apply(throwable: Throwable): ObservableSource<out Long> {
            Timber.tag(TAG).w(throwable, "connectRetry (Thread:%s)", Thread.currentThread().name)
            // Computed outside the lock; retries stop when the adapter is off, the error is an
            // interruption, or the mode forbids continuing.
            val allowRetry = bluetoothHelper.isAdapterEnabled
                    && throwable !is InterruptedConnectionException
                    && autoReconnectMode.canRetryContinue()
            synchronized(this@BaseConnector2) {
                // A stale chain just fails, without publishing an error or touching shared state.
                if (id != connectId) {
                    Timber.tag(TAG).w("connectRetry connectId except:%d , but:%d", id, connectId)
                    return Observable.error(throwable)
                }
                val attempt = retryCount.getAndIncrement()
                Timber.tag(TAG).w("retryNumber:%d", attempt)
                // Every failure is published, including the last one that aborts, with its
                // zero-based attempt number.
                errorSubject.onNext(ConnectorError(throwable, attempt, allowRetry, null))

                return if (allowRetry) {
                    // In background the delay grows with the square of the attempt number
                    val delay = if (isForegroundRecently(lifecycleObserver) || autoReconnectMode == AutoReconnectMode.LOW_LATENCY) {
                        reconnectIntervalMs
                    } else {
                        (reconnectIntervalMs + (attempt * attempt * 1000)).coerceAtMost(MAX_RETRY_DELAY_MS)
                    }

                    nextRetryTime.set(System.currentTimeMillis() + delay)

                    // Transition UI to PRE_CONNECTING while waiting for the delay to finish
                    setState(ConnectorState.PRE_CONNECTING)

                    Observable.timer(delay.toLong(), java.util.concurrent.TimeUnit.MILLISECONDS)
                } else {
                    nextRetryTime.set(0L);
                    disconnectedCause = classifyError(throwable)
                    Timber.tag(TAG).w("retry abort _disconnectedCause:%s", disconnectedCause)
                    setState(ConnectorState.DISCONNECTED)
                    // Ending retryWhen with the error sends it to the subscriber's error handler,
                    // which may forget the device.
                    Observable.error(throwable)
                }
            }
        }
    }

    /**
     * Order matters: an interruption wins over the mode check, and an adapter-disabled disconnect
     * is reported as BtDisabled even when the mode forbids retrying.
     */
    private fun classifyError(e: Throwable): DisconnectedCause = when {
        e is InterruptedConnectionException -> DisconnectedCause.Interrupted(e)
        e is BleDisconnectedException && e.cause is BleAdapterDisabledException -> DisconnectedCause.BtDisabled
        !autoReconnectMode.canRetryContinue() -> DisconnectedCause.AutoReconnectDisabled
        else -> DisconnectedCause.ErrorUnknown(e)
    }

    /**
     * Only logs collection of the instance; it cleans up nothing.
     */
    protected fun finalize() {
        Timber.tag(TAG).i("finalize %d", hashCode())
    }

    @Synchronized
    fun reconnect() {
        // Goes through the same-device rules of setDevice, so a connection at or above CONNECTING
        // or a retry due soon is left alone. disconnectedCause is not checked.
        currentDevice?.let { d ->
            Timber.tag(TAG).i("reconnect rxBleDevice{%s}", d)
            setDevice(d)
        }
    }

    private companion object {
        private const val TAG = "SJ#BaseConnector"
        private const val DEFAULT_RECONNECT_INTERVAL_MS = 5 * 1000 // 5s
        private const val INITIAL_CONNECT_ID = 0
        private val CONNECT_ID_SEQ = AtomicInteger()
        private const val MAX_RETRY_DELAY_MS = 5 * 60 * 1000 // 5m

        /**
         * PRE_CONNECTED returns false and keeps waiting, CONNECTED passes, and anything lower
         * throws, which ends the wait with an error that ApplyErrorLogger logs.
         */
        val ConnectedStateFilter = Predicate<ConnectorState> { it ->
            if (it < ConnectorState.PRE_CONNECTED) throw IllegalStateException()
            it == ConnectorState.CONNECTED
        }
    }

    private class ConnectStateChecker(
        private val device: String,
        private val bluetoothHelper: BluetoothHelper
    ) : Function<WmConnectStateInfo, Unit> {
        /**
         * Acts as a map to Unit whose only effect is throwing. The adapter-disabled variant lets
         * classifyError report BtDisabled.
         */
        override fun apply(it: WmConnectStateInfo) {
            if (it.state != WmConnectState.BIND_SUCCESS) {
                if (bluetoothHelper.isAdapterEnabled) {
                    throw BleDisconnectedException(device)
                } else {
                    throw BleDisconnectedException.adapterDisabled(device)
                }
            }
        }
    }

    /**
     * Stateless singleton so each user-info apply reuses the same logger.
     */
    private object ApplyStartLogger : Consumer<Disposable> {
        override fun accept(t: Disposable) {
            Timber.tag(TAG).i("applyUserInfo start")
        }
    }

    private fun onApplyUserInfoSuccess() {
        Timber.tag(TAG).i("applyUserInfo success")
    }

    /**
     * Logs the final failure of an apply, after its retries or the 30 s timeout.
     */
    private object ApplyErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            Timber.tag(TAG).w(t,"applyUserInfo error")
        }
    }

    private fun onApplyUserInfoCancel() {
        Timber.tag(TAG).i("applyUserInfo cancel")
    }

}
