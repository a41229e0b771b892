/*
 * Each connect() takes a fresh id from a process-wide counter and builds one Rx chain: establish
 * the link, run the pre-connected operations, and on failure either wait and resubscribe or give
 * up. Every callback of that chain checks its id against connectId, so work from a cancelled or
 * replaced attempt changes no state. The device, the link and the attempt are guarded by the
 * object lock, while volatile fields are read without it. Adapter, foreground and screen-on events
 * all go through autoReconnect and then connect(), so they obey the same same-device rules as a
 * caller.
 */
package com.pritezo.wearkit.base.connector;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.polidea.rxandroidble3.RxBleClient;
import com.polidea.rxandroidble3.RxBleDevice;
import com.polidea.rxandroidble3.exceptions.BleAdapterDisabledException;
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble3.exceptions.BleException;
import com.pritezo.wearkit.base.BluetoothHelper;
import com.pritezo.wearkit.base.ExtensionsKt;
import com.pritezo.wearkit.base.ProcessLifecycleObserver;
import com.pritezo.wearkit.base.ProcessLifecycleObserverKt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Supplier;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;
import timber.log.Timber;

/**
 * Keeps one device connected: it makes the link ({@link #establish}), runs the registered
 * pre-connected operations on every new link, and retries failed attempts as the
 * {@link AutoReconnectMode} allows. It connects again by itself when the adapter turns on, the app
 * comes to the foreground or the screen turns on, if the {@link DisconnectedCause} allows it.
 * <p>
 * States: DISCONNECTED → CONNECTING → PRE_CONNECTED → CONNECTED; a failed attempt that is retried
 * waits in PRE_CONNECTING.
 */
public abstract class BaseConnector<T extends BaseConnection> {

    /**
     * A step run on every new link before the connector is CONNECTED. Its failure fails the attempt.
     */
    public interface PreConnectedOperation<T extends BaseConnection> {
        /**
         * This is called on each new link and again on each newPreConnectedSignal. It runs inside
         * defer, so the Completable is built only when its turn in the sequence comes.
         */
        Completable execute(BaseConnector<? extends T> connector, T connection);
    }

    /**
     * No attempt is current while connectId holds this value; the counter's first id is 1.
     */
    private static final int INITIAL_CONNECT_ID = 0;
    /**
     * Static, so ids also differ between connector instances.
     */
    private static final AtomicInteger CONNECT_ID_SEQ = new AtomicInteger();
    private static final int DEFAULT_RECONNECT_INTERVAL_SECONDS = 5;
    /**
     * The upper bound on the background retry delay: 300000 ms.
     */
    private static final int MAX_RETRY_DELAY_MS = 5 * 60 * 1000;

    protected final String tag;
    protected final Application application;
    private final ProcessLifecycleObserver lifecycleObserver;
    protected final BluetoothHelper bluetoothHelper;
    private final boolean testStrictMode;
    private final String testDeviceNameRegex;

    /**
     * These are serialized because states and errors are pushed from Rx threads as well as from
     * callers. Being PublishSubjects, they replay nothing, so late observers should read getState
     * for the current value.
     */
    private final Subject<ConnectorState> stateSubject = PublishSubject.<ConnectorState>create().toSerialized();
    private final Subject<ConnectorError> errorSubject = PublishSubject.<ConnectorError>create().toSerialized();
    private final PublishSubject<Object> preConnectedSignal = PublishSubject.create();
    /**
     * Guarded by the object lock and copied before each run, so an operation registered during a
     * run affects only later runs.
     */
    private final List<PreConnectedOperation<? super T>> preConnectedOperations = new ArrayList<>();

    private ConnectorState state = ConnectorState.DISCONNECTED;
    private volatile DisconnectedCause disconnectedCause = DisconnectedCause.InitState.INSTANCE;
    private volatile AutoReconnectMode autoReconnectMode = AutoReconnectMode.BALANCED;
    private volatile int autoReconnectInterval = DEFAULT_RECONNECT_INTERVAL_SECONDS;
    /**
     * The wall-clock time of the scheduled retry; connect() compares it with
     * System.currentTimeMillis.
     */
    private volatile long nextRetryTime = 0L;

    private BluetoothDevice device;
    private T connection;
    /**
     * The id of the live attempt. cancelAttempt and onGiveUp reset it, so late callbacks of that
     * attempt count as stale.
     */
    private int connectId = INITIAL_CONNECT_ID;
    private int retryCount = 0;
    private Disposable connectDisposable;

    private final Disposable adapterDisposable;
    private final Disposable foregroundDisposable;
    /**
     * Screen-on is one of the auto-reconnect triggers; it does nothing when no device is set.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                autoReconnect("screenOn");
            }
        }
    };

    protected BaseConnector(Application application, ProcessLifecycleObserver lifecycleObserver,
                            BluetoothHelper bluetoothHelper, String tagPrefix,
                            boolean testStrictMode, String testDeviceNameRegex) {
        this.application = application;
        this.lifecycleObserver = lifecycleObserver;
        this.bluetoothHelper = bluetoothHelper;
        this.tag = (tagPrefix == null ? "" : tagPrefix) + "Connector";
        this.testStrictMode = testStrictMode;
        this.testDeviceNameRegex = testDeviceNameRegex;
        // With false, the adapter state is not emitted at subscribe time, so building the
        // connector starts no connection; only later changes act.
        adapterDisposable = bluetoothHelper.observeAdapterEnabled(false).subscribe(enabled -> {
            if (enabled) {
                autoReconnect("adapterEnabled");
            } else {
                onAdapterDisabled();
            }
        });
        // The foreground stream starts with the current value. At construction no device is set
        // yet, so autoReconnect returns at once.
        foregroundDisposable = lifecycleObserver.observeIsForeground().subscribe(foreground -> {
            if (foreground) autoReconnect("foreground");
        });
        // The receiver stays registered until release().
        application.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    /**
     * Makes the link to the device: emits the connection once it is up, and fails when it is lost
     * or cannot be made. Disposing closes the link.
     */
    protected abstract Observable<T> establish(BluetoothDevice device);

    //region state

    public synchronized ConnectorState getState() {
        return state;
    }

    public Observable<ConnectorState> observeState() {
        return stateSubject;
    }

    public Observable<ConnectorError> observeError() {
        return errorSubject;
    }

    public synchronized BluetoothDevice getDevice() {
        return device;
    }

    /** The open link, or null when the state is below PRE_CONNECTED. */
    public synchronized T getConnection() {
        return connection;
    }

    public DisconnectedCause getDisconnectedCause() {
        return disconnectedCause;
    }

    /** When the next attempt starts (wall clock millis), or 0 when none is scheduled. */
    public long getNextRetryTime() {
        return nextRetryTime;
    }

    public AutoReconnectMode getAutoReconnectMode() {
        return autoReconnectMode;
    }

    public void setAutoReconnectMode(AutoReconnectMode autoReconnectMode) {
        this.autoReconnectMode = autoReconnectMode;
    }

    /** The shortest delay between attempts, in seconds. */
    public int getAutoReconnectInterval() {
        return autoReconnectInterval;
    }

    /** Values below 1 second count as 1. */
    public void setAutoReconnectInterval(int seconds) {
        // For example, 0 or -3 is stored as 1.
        this.autoReconnectInterval = Math.max(1, seconds);
    }

    /**
     * Only a real change is logged and emitted, so repeated calls with the same state are silent.
     */
    private synchronized void setState(ConnectorState newState) {
        if (state != newState) {
            Timber.tag(tag).i("state:%s", newState);
            state = newState;
            stateSubject.onNext(newState);
        }
    }

    //endregion

    //region pre-connected operations

    public synchronized void registerPreConnectedOperation(PreConnectedOperation<? super T> operation) {
        preConnectedOperations.add(operation);
    }

    /** A pre-connected step that does not need the connector or the connection. */
    public void registerPreConnectedOperation(Supplier<Completable> operation) {
        // The cast selects the other overload. defer calls the supplier afresh on every run, not
        // once at registration.
        registerPreConnectedOperation((PreConnectedOperation<T>) (connector, connection) -> Completable.defer(operation::get));
    }

    /**
     * Runs the pre-connected operations again on the open link (for example after the credentials
     * changed); the state goes back to PRE_CONNECTED until they are done.
     */
    public void newPreConnectedSignal() {
        // onLinkUp's switchMap drops a round that is still running and starts all operations
        // again. This has effect only while a link is up, since the subject keeps no earlier
        // signal.
        preConnectedSignal.onNext(Boolean.TRUE);
    }

    private Completable runPreConnectedOperations(T conn) {
        List<PreConnectedOperation<? super T>> operations;
        synchronized (this) {
            operations = new ArrayList<>(preConnectedOperations);
        }
        List<Completable> steps = new ArrayList<>(operations.size());
        for (PreConnectedOperation<? super T> operation : operations) {
            steps.add(Completable.defer(() -> execute(operation, conn)));
        }
        // concat subscribes to each step only after the one before completes, and it stops at the
        // first error. An empty list completes at once, so a connector with no operations goes
        // straight to CONNECTED.
        return Completable.concat(steps);
    }

    @SuppressWarnings("unchecked")
    private Completable execute(PreConnectedOperation<? super T> operation, T conn) {
        // The cast only narrows the type argument: an operation on a supertype of T also accepts
        // this T.
        return ((PreConnectedOperation<T>) operation).execute(this, conn);
    }

    //endregion

    //region connect

    public void connect(String address) {
        BluetoothAdapter adapter = bluetoothHelper.getBluetoothAdapter();
        // When there is no adapter or getRemoteDeviceSafe yields null, the call fails with
        // IllegalArgumentException.
        BluetoothDevice remote = adapter == null ? null : ExtensionsKt.getRemoteDeviceSafe(adapter, address);
        if (remote == null) {
            throw new IllegalArgumentException("Invalid address:" + address);
        }
        connect(remote);
    }

    public void connect(RxBleDevice device) {
        connect(device.getBluetoothDevice());
    }

    public synchronized void connect(BluetoothDevice newDevice) {
        Timber.tag(tag).i("connect old=%s new=%s", device, newDevice);
        if (device != null) {
            boolean sameDevice = device.getAddress().equals(newDevice.getAddress());
            if (sameDevice) {
                // Asking again for the device that is connecting or connected does nothing.
                if (state.compareTo(ConnectorState.CONNECTING) >= 0) return;
                // While the connector waits to retry, a retry due within one interval is kept.
                // With a 5 s interval, a retry 3 s away is left alone; one 40 s away is cancelled,
                // and a fresh attempt starts with retryCount 0.
                if (state == ConnectorState.PRE_CONNECTING) {
                    long untilNextTry = nextRetryTime - System.currentTimeMillis();
                    // A retry due within one interval is left to run.
                    if (untilNextTry > 0 && untilNextTry <= autoReconnectInterval * 1000L) return;
                }
            }
            // Reached for another device, or when the same device's attempt is not kept: the old
            // attempt and link are dropped before the new attempt begins.
            performClose(sameDevice);
        }
        performConnect(newDevice);
    }

    /** Connects again to the current device, if there is one. */
    public synchronized void reconnect() {
        // This goes through connect, so an attempt already running for this device is left as it
        // is.
        if (device != null) {
            Timber.tag(tag).i("reconnect %s", device.getAddress());
            connect(device);
        }
    }

    /** Drops the link but keeps the device, so that {@link #reconnect()} can reuse it. */
    public synchronized void disconnect(DisconnectedCause.ActiveDisconnect cause) {
        // The cause is stored before cancelling so that later triggers consult it. The device
        // stays set, and autoReconnect connects again only if this cause allows it.
        if (device == null) return;
        disconnectedCause = cause;
        Timber.tag(tag).i("disconnect %s,%s", device.getAddress(), cause);
        cancelAttempt();
        setState(ConnectorState.DISCONNECTED);
    }

    /** Drops the link and forgets the device. */
    public synchronized void close() {
        // ActiveClose is set even without a device. Once the device is cleared, the automatic
        // triggers return early.
        Timber.tag(tag).i("close");
        disconnectedCause = DisconnectedCause.ActiveClose.INSTANCE;
        if (device != null) performClose(false);
    }

    public void release() {
        close();
        adapterDisposable.dispose();
        foregroundDisposable.dispose();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, as on a second release(); the exception is logged and ignored.
            application.unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e) {
            Timber.tag(tag).w(e);
        }
    }

    /** The exception that pending work fails with while there is no link. */
    public BleException bleDisconnectException() {
        BluetoothDevice current = getDevice();
        String address = current == null ? "" : current.getAddress();
        // The adapter-disabled variant is chosen when Bluetooth is off, so pending work reports
        // why the link is gone.
        if (bluetoothHelper.isAdapterEnabled()) {
            return new BleDisconnectedException(address);
        }
        return BleDisconnectedException.adapterDisabled(address);
    }

    private synchronized void autoReconnect(String trigger) {
        if (device == null) return;
        // This calls connect(device), so the trigger obeys the same-device checks there.
        if (disconnectedCause.isAllowAutoReconnect()) {
            Timber.tag(tag).i("%s device{%s}", trigger, device.getAddress());
            connect(device);
        } else {
            Timber.tag(tag).i("%s skip, cause:%s", trigger, disconnectedCause);
        }
    }

    private synchronized void onAdapterDisabled() {
        // This acts only while an attempt is stored. BtDisabled is set before cancelling, so the
        // later adapterEnabled trigger checks it.
        if (device == null || connectDisposable == null) return;
        disconnectedCause = DisconnectedCause.BtDisabled.INSTANCE;
        cancelAttempt();
        setState(ConnectorState.DISCONNECTED);
    }

    private synchronized void cancelAttempt() {
        if (connectDisposable != null) {
            // Disposing first stops the chain, and the reset id turns any callback already queued
            // into a stale one.
            connectDisposable.dispose();
            connectDisposable = null;
        }
        connectId = INITIAL_CONNECT_ID;
        nextRetryTime = 0L;
        // The connection is released with a disconnect exception that reflects the adapter state
        // at this moment.
        releaseConnection(bleDisconnectException());
    }

    private synchronized void releaseConnection(BleException cause) {
        T old = connection;
        // The field is cleared before release(), so the same connection is not released twice
        // through this method.
        connection = null;
        if (old != null) old.release(cause);
    }

    /** With performConnectContinue, the same device is connected right away, so no DISCONNECTED is emitted. */
    private synchronized void performClose(boolean performConnectContinue) {
        cancelAttempt();
        device = null;
        if (!performConnectContinue) setState(ConnectorState.DISCONNECTED);
    }

    private synchronized void performConnect(BluetoothDevice target) {
        // Counters and the cause start over for each attempt. When a device was set, connect has
        // already cancelled the previous attempt through performClose.
        retryCount = 0;
        nextRetryTime = 0L;
        disconnectedCause = DisconnectedCause.InitState.INSTANCE;
        int id = CONNECT_ID_SEQ.incrementAndGet();
        connectId = id;
        device = target;
        // defer builds the test check and establish anew on every resubscription by retryWhen, and
        // doOnSubscribe marks each try CONNECTING. When the link is up, switchMap runs the
        // pre-connected rounds, and each finished round reaches onConnected. Each error goes to
        // onAttemptFailed: its timer resubscribes, and its error ends the chain in onGiveUp.
        Disposable attempt = Observable.defer(() -> checkTestDevice(target).andThen(establish(target)))
                .doOnSubscribe(d -> onAttemptStart(id))
                .switchMap(conn -> onLinkUp(id, conn))
                .retryWhen(errors -> errors.flatMap(error -> onAttemptFailed(id, error)))
                .subscribe(ignored -> onConnected(id), error -> onGiveUp(id, error));
        // The chain can finish during subscribe, for example when the test name check fails.
        // onGiveUp has then reset connectId, so the ended disposable is not stored.
        if (connectId == id) connectDisposable = attempt;
    }

    private Completable checkTestDevice(BluetoothDevice target) {
        // String.matches needs the whole name to match, and a null name fails too. onAttemptFailed
        // never retries the resulting InterruptedConnectionException.
        return Completable.fromAction(() -> {
            if (testStrictMode && testDeviceNameRegex != null) {
                String name = target.getName();
                if (name == null || !name.matches(testDeviceNameRegex)) {
                    throw new InterruptedConnectionException(0, "Device name not match test regex:" + name, null);
                }
            }
        });
    }

    private synchronized boolean isCurrent(int id) {
        if (id != connectId) {
            Timber.tag(tag).w("stale attempt %d, current:%d", id, connectId);
            return false;
        }
        return true;
    }

    private synchronized void onAttemptStart(int id) {
        if (isCurrent(id)) setState(ConnectorState.CONNECTING);
    }

    /** Runs the pre-connected operations now and on every later signal; emits once they are done. */
    private Observable<Object> onLinkUp(int id, T conn) {
        synchronized (this) {
            // A link from a replaced attempt emits nothing, so it does not reach onConnected.
            if (!isCurrent(id)) return Observable.never();
            connection = conn;
        }
        // startWithItem runs the first round on the new link at once. Each later signal restarts
        // the round and puts the state back to PRE_CONNECTED. A failing operation errors the
        // chain, which tears down the link and goes to onAttemptFailed.
        return preConnectedSignal.startWithItem(Boolean.TRUE)
                .switchMap(signal -> {
                    synchronized (this) {
                        if (isCurrent(id)) setState(ConnectorState.PRE_CONNECTED);
                    }
                    return runPreConnectedOperations(conn).andThen(Observable.just(signal));
                });
    }

    private synchronized void onConnected(int id) {
        if (!isCurrent(id)) return;
        // A finished round clears the retry bookkeeping, so the next failure starts from attempt 0
        // and the base delay.
        retryCount = 0;
        nextRetryTime = 0L;
        setState(ConnectorState.CONNECTED);
    }

    private Observable<Long> onAttemptFailed(int id, Throwable error) {
        Timber.tag(tag).w(error, "connect failed");
        // A retry needs the adapter on, an error that is not an interruption, and a mode other
        // than DISABLED.
        boolean allowRetry = bluetoothHelper.isAdapterEnabled()
                && !(error instanceof InterruptedConnectionException)
                && autoReconnectMode.canRetryContinue();
        synchronized (this) {
            // A stale chain is ended with the error, and onGiveUp then ignores it as stale.
            if (!isCurrent(id)) return Observable.error(error);
            releaseConnection(error instanceof BleException ? (BleException) error : bleDisconnectException());
            // The count is taken before the increment, so the first failure is attempt 0 and the
            // second is attempt 1.
            int attempt = retryCount++;
            if (allowRetry) {
                long delay = retryDelayMillis(attempt);
                errorSubject.onNext(new ConnectorError(error, attempt, true, delay));
                // connect() reads this time to decide whether a repeated request should wait for
                // this retry.
                nextRetryTime = System.currentTimeMillis() + delay;
                setState(ConnectorState.PRE_CONNECTING);
                // The timer's single item makes retryWhen subscribe to the attempt again after the
                // delay.
                return Observable.timer(delay, TimeUnit.MILLISECONDS);
            }
            errorSubject.onNext(new ConnectorError(error, attempt, false, null));
            nextRetryTime = 0L;
            disconnectedCause = classifyError(error);
            Timber.tag(tag).w("retry abort, cause:%s", disconnectedCause);
            setState(ConnectorState.DISCONNECTED);
            // The error ends the chain. onGiveUp then releases what is left, and its DISCONNECTED
            // is dropped by setState as no change.
            return Observable.error(error);
        }
    }

    /**
     * In the foreground (or in LOW_LATENCY) the delay is the interval; in the background it grows
     * with the square of the attempt number, up to 5 minutes.
     */
    long retryDelayMillis(int attempt) {
        // Foreground here includes the minute after leaving it, through isForegroundRecently.
        // Background example with a 5 s interval: attempt 0 gives 5000 ms, 3 gives 14000 ms, 17
        // gives 294000 ms, and 18 gives 329000 ms, which is capped to 300000 ms.
        long interval = autoReconnectInterval * 1000L;
        if (ProcessLifecycleObserverKt.isForegroundRecently(lifecycleObserver)
                || autoReconnectMode == AutoReconnectMode.LOW_LATENCY) {
            return interval;
        }
        return Math.min(interval + (long) attempt * attempt * 1000L, MAX_RETRY_DELAY_MS);
    }

    private DisconnectedCause classifyError(Throwable e) {
        // The checks run in this order, so an interruption wins over a disabled adapter, and
        // ErrorUnknown is left for any other error.
        if (e instanceof InterruptedConnectionException) {
            return new DisconnectedCause.Interrupted((InterruptedConnectionException) e);
        }
        if (e instanceof BleAdapterDisabledException
                || (e instanceof BleDisconnectedException && e.getCause() instanceof BleAdapterDisabledException)
                || !bluetoothHelper.isAdapterEnabled()) {
            return DisconnectedCause.BtDisabled.INSTANCE;
        }
        if (!autoReconnectMode.canRetryContinue()) {
            return DisconnectedCause.AutoReconnectDisabled.INSTANCE;
        }
        return new DisconnectedCause.ErrorUnknown(e);
    }

    /** The attempts ended for good: the connector stays DISCONNECTED with its device kept. */
    private synchronized void onGiveUp(int id, Throwable error) {
        // Reached when onAttemptFailed ended the chain. The device and the cause set there are
        // kept, so a later trigger connects again if that cause allows it.
        if (!isCurrent(id)) return;
        connectDisposable = null;
        connectId = INITIAL_CONNECT_ID;
        releaseConnection(error instanceof BleException ? (BleException) error : bleDisconnectException());
        setState(ConnectorState.DISCONNECTED);
    }

    //endregion

    //region builders

    /**
     * Builds a connector over Bluetooth LE: the link is made with the RxBleClient, the main service
     * is discovered, the MTU raised and the notify characteristic set up before the factory makes
     * the connection.
     */
    public static class BleBuilder<T extends BleBaseConnection> {
        private final Application application;
        private final RxBleClient rxBleClient;
        private final ProcessLifecycleObserver lifecycleObserver;
        private final BluetoothHelper bluetoothHelper;
        private final BleBaseConnection.Factory<T> factory;
        private UUID mainServiceUUID;
        private UUID writeCharacteristicUUID;
        private UUID notifyCharacteristicUUID;
        private boolean testStrictMode;
        private String testDeviceNameRegex;
        private String tagPrefix = "";

        public BleBuilder(Application application, RxBleClient rxBleClient, ProcessLifecycleObserver lifecycleObserver,
                          BluetoothHelper bluetoothHelper, BleBaseConnection.Factory<T> factory) {
            this.application = application;
            this.rxBleClient = rxBleClient;
            this.lifecycleObserver = lifecycleObserver;
            this.bluetoothHelper = bluetoothHelper;
            this.factory = factory;
        }

        public BleBuilder<T> setMainServiceUUID(UUID uuid) {
            this.mainServiceUUID = uuid;
            return this;
        }

        public BleBuilder<T> setMainCharacteristicUUID(UUID writeUUID, UUID notifyUUID) {
            this.writeCharacteristicUUID = writeUUID;
            this.notifyCharacteristicUUID = notifyUUID;
            return this;
        }

        public BleBuilder<T> setTestStrictMode(boolean testStrictMode) {
            this.testStrictMode = testStrictMode;
            return this;
        }

        public BleBuilder<T> setTestDeviceNameRegex(String testDeviceNameRegex) {
            this.testDeviceNameRegex = testDeviceNameRegex;
            return this;
        }

        public BleBuilder<T> setTagPrefix(String tagPrefix) {
            this.tagPrefix = tagPrefix;
            return this;
        }

        public BaseConnector<T> build() {
            // establish needs all three UUIDs, so build fails early without them.
            if (mainServiceUUID == null || writeCharacteristicUUID == null || notifyCharacteristicUUID == null) {
                throw new IllegalStateException("main service and characteristics must be set");
            }
            return new BleConnector<>(this);
        }
    }

    private static final class BleConnector<T extends BleBaseConnection> extends BaseConnector<T> {
        private final BleBuilder<T> builder;

        BleConnector(BleBuilder<T> builder) {
            super(builder.application, builder.lifecycleObserver, builder.bluetoothHelper, builder.tagPrefix,
                    builder.testStrictMode, builder.testDeviceNameRegex);
            this.builder = builder;
        }

        @Override
        protected Observable<T> establish(BluetoothDevice device) {
            String address = device.getAddress();
            // establishConnection(false) connects directly rather than with autoConnect. The whole
            // setup runs inside its switchMap, so disposing the result closes the GATT link.
            return builder.rxBleClient.getBleDevice(address)
                    .establishConnection(false)
                    .switchMap(rxBleConnection -> rxBleConnection.discoverServices()
                            .flatMap(services -> services.getService(builder.mainServiceUUID))
                            .flatMapObservable(service -> {
                                android.bluetooth.BluetoothGattCharacteristic write = service.getCharacteristic(builder.writeCharacteristicUUID);
                                // A missing write or notify characteristic fails the attempt,
                                // which onAttemptFailed may retry.
                                if (write == null) {
                                    throw new com.polidea.rxandroidble3.exceptions.BleCharacteristicNotFoundException(builder.writeCharacteristicUUID);
                                }
                                android.bluetooth.BluetoothGattCharacteristic notify = service.getCharacteristic(builder.notifyCharacteristicUUID);
                                if (notify == null) {
                                    throw new com.polidea.rxandroidble3.exceptions.BleCharacteristicNotFoundException(builder.notifyCharacteristicUUID);
                                }
                                // A failed MTU request is not fatal: the default batch size is
                                // used instead. The factory's connection is emitted once the
                                // notification is set up.
                                return rxBleConnection.requestMtu(BleBaseConnection.REQUEST_MTU)
                                        .map(ExtensionsKt::mtu2batchSize)
                                        .onErrorReturnItem(com.pritezo.wearkit.base.ExtensionsKt.DEFAULT_BATCH_SIZE)
                                        .flatMapObservable(batchSize -> rxBleConnection
                                                .setupNotification(notify, com.polidea.rxandroidble3.NotificationSetupMode.DEFAULT)
                                                .map(notifyObservable -> builder.factory.create(new BleBaseConnection.Params(
                                                        address, rxBleConnection, batchSize, write, notifyObservable))));
                            }));
        }
    }

    /**
     * Builds a connector over Bluetooth Classic SPP (RFCOMM): the socket to the main service UUID is
     * opened before the factory makes the connection.
     */
    public static class SppBuilder<T extends SppBaseConnection> {
        private final Application application;
        private final ProcessLifecycleObserver lifecycleObserver;
        private final BluetoothHelper bluetoothHelper;
        private final SppBaseConnection.Factory<T> factory;
        private UUID mainServiceUUID;
        private boolean testStrictMode;
        private String testDeviceNameRegex;
        private String tagPrefix = "";

        public SppBuilder(Application application, ProcessLifecycleObserver lifecycleObserver,
                          BluetoothHelper bluetoothHelper, SppBaseConnection.Factory<T> factory) {
            this.application = application;
            this.lifecycleObserver = lifecycleObserver;
            this.bluetoothHelper = bluetoothHelper;
            this.factory = factory;
        }

        public SppBuilder<T> setMainServiceUUID(UUID uuid) {
            this.mainServiceUUID = uuid;
            return this;
        }

        public SppBuilder<T> setTestStrictMode(boolean testStrictMode) {
            this.testStrictMode = testStrictMode;
            return this;
        }

        public SppBuilder<T> setTestDeviceNameRegex(String testDeviceNameRegex) {
            this.testDeviceNameRegex = testDeviceNameRegex;
            return this;
        }

        public SppBuilder<T> setTagPrefix(String tagPrefix) {
            this.tagPrefix = tagPrefix;
            return this;
        }

        public BaseConnector<T> build() {
            if (mainServiceUUID == null) {
                throw new IllegalStateException("main service must be set");
            }
            return new SppConnector<>(this);
        }
    }

    private static final class SppConnector<T extends SppBaseConnection> extends BaseConnector<T> {
        private final SppBuilder<T> builder;

        SppConnector(SppBuilder<T> builder) {
            super(builder.application, builder.lifecycleObserver, builder.bluetoothHelper, builder.tagPrefix,
                    builder.testStrictMode, builder.testDeviceNameRegex);
            this.builder = builder;
        }

        @Override
        protected Observable<T> establish(BluetoothDevice device) {
            return Observable.<T>create(emitter -> {
                // socket.connect blocks, so the whole body is subscribed on the io scheduler.
                // setCancellable closes the socket on dispose, which also ends a connect that is
                // still blocked.
                android.bluetooth.BluetoothSocket socket = device.createRfcommSocketToServiceRecord(builder.mainServiceUUID);
                emitter.setCancellable(socket::close);
                try {
                    socket.connect();
                } catch (java.io.IOException e) {
                    // The IOException is wrapped as BleDisconnectedException so that the retry
                    // path and releaseConnection receive a BleException.
                    emitter.tryOnError(new BleDisconnectedException(e, device.getAddress(), BleDisconnectedException.UNKNOWN_STATUS));
                    return;
                }
                T conn = builder.factory.create(new SppBaseConnection.Params(device.getAddress(), socket));
                emitter.onNext(conn);
                // The link is lost when the connection's reading fails.
                conn.observeClosed().subscribe(e -> emitter.tryOnError(
                        new BleDisconnectedException(e, device.getAddress(), BleDisconnectedException.UNKNOWN_STATUS)));
            }).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io());
        }
    }

    //endregion
}
