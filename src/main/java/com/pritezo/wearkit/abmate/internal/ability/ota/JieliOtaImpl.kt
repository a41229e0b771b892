/*
 * Runs a firmware upgrade through the Jieli OTA library over a link the connector already holds,
 * and turns the library's callbacks into an RxJava progress stream. ota() picks the data path from
 * the connection type. On BLE it discovers the AE00 service, subscribes to AE02 notifications and
 * binds AE01 for writes; on SPP it binds the SPP connection and takes incoming bytes from
 * rawDataBridge. Incoming bytes and connector state changes are fed into a private JieliOtaManager
 * subclass, which writes outgoing packets one at a time through a retrying queue. The upgrade
 * starts only after the library reports that RCSP init succeeded, and a cancel during an upgrade
 * delays the manager's release until the library leaves OTA mode.
 */
package com.pritezo.wearkit.abmate.internal.ability.ota

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.interfaces.rcsp.OnRcspCallback
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.model.ble.BleConnectParam
import com.polidea.rxandroidble3.RxBleConnection
import com.polidea.rxandroidble3.exceptions.BleCharacteristicNotFoundException
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.polidea.rxandroidble3.exceptions.BleGattCallbackTimeoutException
import com.polidea.rxandroidble3.exceptions.BleGattCannotStartException
import com.polidea.rxandroidble3.internal.RxBleLog
import com.pritezo.wearkit.abmate.internal.RawDataBridge
import com.pritezo.wearkit.base.connector.BaseConnection
import com.pritezo.wearkit.base.connector.BaseConnector
import com.pritezo.wearkit.base.connector.BleBaseConnection
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.connector.SppBaseConnection
import com.pritezo.wearkit.base.connector.SppIOException
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.SingleSubject
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.roundToInt
import timber.log.Timber

/**
 * 杰理设备 OTA 实现.
 *
 * 基于杰理 [BluetoothOTAManager] 实现:
 * - 复用 WearKit 已有连接, 不另建连接;
 * - BLE 走 AE00/AE01/AE02 通道, SPP 走 SPP 数据通道.
 */
internal class JieliOtaImpl(
    private val context: Context,
    private val connector: BaseConnector<out BaseConnection>,
    private val rawDataBridge: RawDataBridge? = null,
) {

    companion object {
        private const val TAG = "JieliOta"
        /**
         * Gates the RxBleLog level change made each time a BLE write characteristic is bound.
         */
        private const val DEBUG_RXBLE_LOG = true
        /** 等待 RCSP 初始化完成的最长时间. */
        private const val RCSP_READY_TIMEOUT_MS = 20_000L
        /** OTA 总超时. */
        private const val OTA_TIMEOUT_MS = 15 * 60_000L

        /** 杰理 RCSP over BLE 的 Service/特征. */
        internal val RCSP_SERVICE_UUID: UUID = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb")
        /**
         * If either characteristic is missing from the AE00 service, ota() throws
         * BleCharacteristicNotFoundException, which reaches the setup error handler and ends the
         * flow.
         */
        internal val RCSP_WRITE_UUID: UUID = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb")
        internal val RCSP_NOTIFY_UUID: UUID = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb")
    }

    /**
     * 发起 OTA, 进度 0-100 发射, 完成 onComplete, 失败 onError.
     * 订阅时才建立数据通道; dispose 时释放 manager(升级中则等会话空闲后再释放).
     */
    fun ota(file: File): Observable<Int> = Observable.create { emitter ->
        val conn = connector.connection
        // Both precondition failures end the Observable before any manager exists, so there is
        // nothing to release.
        if (conn == null) {
            Timber.tag(TAG).w("OTA start failed: no connection (conn == null)")
            emitter.tryOnError(BleDisconnectedException())
            return@create
        }
        val device = connector.device
        if (device == null) {
            Timber.tag(TAG).w("OTA start failed: device == null (connector has no device)")
            emitter.tryOnError(IllegalStateException("device not connected"))
            return@create
        }

        // 按连接类型选数据通道(SPP/BLE)
        val ble = conn as? BleBaseConnection
        val spp = conn as? SppBaseConnection
        // isSppLink is true only when the connection is an SppBaseConnection and not a BLE one. On
        // SPP, mtuBatch falls back to 20, so both the Jieli config and the manager get 20 there.
        val isSppLink = ble == null && spp != null
        val mtuBatch = ble?.mtuMaxBatchSize ?: 20
        // A new manager is built for each subscription, so every ota() call has its own send queue
        // and its own RCSP-ready signal. rxBleConnection is null on the SPP path.
        val manager = JieliOtaManager(context, device, ble?.rxBleConnection, spp, mtuMaxBatchSize = mtuBatch, rawDataBridge)
        Timber.tag(TAG).i(
            "OTA channel = %s (mtu=%d)",
            if (isSppLink) "SPP" else "BLE",
            mtuBatch
        )

        // 握手阶段: SPP 走 SPP 数据通道; BLE 走 AE00 GATT 服务/订阅
        val channelSetup: Observable<Observable<ByteArray>> = if (isSppLink) {
            // fromCallable runs only when channelSetup is subscribed below, so binding and
            // listener registration happen at subscribe time. It emits one empty inner stream: on
            // SPP the notify subscription completes at once, and device bytes arrive only through
            // the listener.
            Observable.fromCallable {
                manager.bindSppConnection(spp!!)
                // SPP 回包经 rawDataBridge 推入杰理 RCSP
                rawDataBridge?.setRawDataListener { data ->
                    Timber.tag(TAG).d("rcsp RX(SPP) %d bytes: %s", data.size, BytesUtil.bytes2HexStr(data))
                    // This listener stays installed until manager.release() sets the bridge's
                    // listener to null.
                    manager.feedDeviceData(device, data)
                }
                Timber.tag(TAG).i("SPP data channel ready (mac=%s)", spp.deviceMacAddress)
                Observable.empty<ByteArray>()
            }
        } else {
            val rxBle = ble!!.rxBleConnection
            // If the AE00 service is not found, getService fails, and that error ends in the setup
            // error handler.
            rxBle.discoverServices()
                .flatMap { services -> services.getService(RCSP_SERVICE_UUID) }
                .flatMapObservable { svc ->
                    val writeChar = svc.getCharacteristic(RCSP_WRITE_UUID) ?: throw BleCharacteristicNotFoundException(RCSP_WRITE_UUID)
                    val notifyChar = svc.getCharacteristic(RCSP_NOTIFY_UUID) ?: throw BleCharacteristicNotFoundException(RCSP_NOTIFY_UUID)
                    // setupNotification emits the inner notification stream once notifications are
                    // set up, and the map binds AE01 at that moment. Until then sendDataToDevice
                    // refuses packets because no write channel is bound.
                    rxBle.setupNotification(notifyChar).map { raw ->
                        manager.bindWriteCharacteristic(writeChar)
                        raw
                    }
                }
        }

        // These handles are assigned inside callbacks and read by the cancellable, which disposes
        // whichever of them exist when it runs.
        var notifyDisposable: Disposable? = null
        var progressDisposable: Disposable? = null
        var stateDisposable: Disposable? = null
        var setupDisposable: Disposable? = null
        // 单一终态闸门: done 置位后后续错误不再透传
        val done = AtomicBoolean(false)
        // serialize() lets the setup, notify and progress callbacks, which may run on different
        // threads, call the emitter without overlapping.
        val emitter = emitter.serialize()
        // Set only in the success branch. The cancellable reads it to choose the delayed teardown
        // instead of an immediate release.
        var completedOk = false

        // Shared error sink for the setup, notify and progress streams. A disconnect or GATT
        // callback timeout while manager.isOTA is true is logged and swallowed, so the flow stays
        // open while the library's session waits for the link. Any other error, or a lost link
        // outside an upgrade, ends the flow once through the done gate.
        fun reportError(where: String, e: Throwable) {
            if (isConnectionLost(e) && manager.isOTA) {
                Timber.tag(TAG).i(
                    "%s: %s while OTA session alive -> keep session, wait library reconnect",
                    where, e.javaClass.simpleName
                )
                return
            }
            Timber.tag(TAG).w(e, "%s -> onError (%s)", where, e.javaClass.simpleName)
            if (done.compareAndSet(false, true)) emitter.tryOnError(e)
        }

        // The value emitted here is the inner byte stream. For it, the subscriber wires the stream
        // to the manager, configures the library and starts the ready-then-upgrade chain. If the
        // downstream is already disposed, the manager is released instead and nothing is started.
        setupDisposable = channelSetup.subscribe({ rawData ->
                if (emitter.isDisposed) { manager.release(); return@subscribe }
                // 设备回包 -> 喂给杰理 RCSP
                notifyDisposable = rawData.subscribe(
                    { data ->
                        Timber.tag(TAG).d("rcsp RX %d bytes: %s", data.size, BytesUtil.bytes2HexStr(data))
                        manager.feedDeviceData(device, data)
                    },
                    { error -> reportError("notify stream", error) },
                )

                // 配置杰理 OTA 参数
                val config = BluetoothOTAConfigure.createDefault()
                    .setPriority(if (isSppLink) 1 else 0)
                    .setNeedChangeMtu(false)           // SDK 不触碰 MTU
                    .setUseAuthDevice(true)            // 走杰理设备鉴权
                    .setMtu(mtuBatch)
                    .setFirmwareFilePath(file.absolutePath)
                    .setUseReconnect(false)
                    .setBleConnectParam(BleConnectParam())
                    .setBleScanMode(2)

                // Configuration is applied before the library is told the link is up. After that,
                // the upgrade waits up to 20 s for the RCSP ready signal. A failure or timeout
                // there becomes an IllegalStateException, so reportError never treats it as a lost
                // link. The upgrade stream then fails if 15 minutes pass without a new progress
                // value. Progress is clamped to 0..100 and dropped once done is set.
                manager.configure(config)
                // 通知杰理蓝牙已连接(状态 1)
                manager.feedConnectionState(device, 1)

                // 等 RCSP 初始化完成, 再 startOTA
                progressDisposable = manager.awaitRcspReady()
                    .timeout(RCSP_READY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .onErrorResumeNext { e -> Single.error(IllegalStateException("杰理设备未就绪(认证/设备信息)：${e.message}", e)) }
                    .flatMapObservable { manager.startOtaInternal() }
                    .timeout(OTA_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .subscribe(
                        { progress ->
                            if (!done.get()) emitter.onNext(progress.coerceIn(0, 100))
                        },
                        { error -> reportError("progress", error) },
                        {
                            // The done gate makes completion and error exclusive: whichever comes
                            // first wins, and a later reportError call is dropped. completedOk
                            // must be set before onComplete, because terminating the emitter runs
                            // the cancellable, which reads it.
                            if (done.compareAndSet(false, true)) {
                                completedOk = true
                                // 结束前补发 100
                                emitter.onNext(100)
                                emitter.onComplete()
                            }
                        },
                    )
            }, { error -> reportError("setup", error) },
        )

        // 连接状态喂给杰理 SDK(0=断开, 3=连接中), 并跟踪 linkConnected
        stateDisposable = connector.observeState()
            .distinctUntilChanged()
            .subscribe(
                { state ->
                    val lib = when (state) {
                        // DISCONNECTED and PRE_CONNECTING both map to 0 and CONNECTING maps to 3.
                        // Any state not listed is ignored entirely.
                        ConnectorState.DISCONNECTED,
                        ConnectorState.PRE_CONNECTING -> 0
                        ConnectorState.CONNECTING -> 3
                        // CONNECTED is never fed to the library. It only sets linkConnected, so
                        // getConnectedDevice returns the device again.
                        ConnectorState.CONNECTED -> {
                            manager.linkConnected = true
                            return@subscribe
                        }
                        else -> return@subscribe
                    }
                    // linkConnected goes false for both 0 and 3, so the library sees no connected
                    // device until CONNECTED arrives.
                    manager.linkConnected = false
                    // Uses the connector's device at this moment and falls back to the device
                    // captured at start when that is null.
                    val curDevice = connector.device ?: device
                    Timber.tag(TAG).d("feed connection state %s -> %d (addr=%s)", state, lib, curDevice.address)
                    manager.feedConnectionState(curDevice, lib)
                },
                { e -> Timber.tag(TAG).w(e, "observe connector state") },
            )

        // 上层 Rx 链被 dispose 时触发
        emitter.setCancellable {
            // Setting done first stops late progress or errors from reaching the emitter while
            // teardown runs.
            done.set(true)
            // 升级中被 dispose 时不立即 release, 保留杰理会话以便回连
            if (manager.isOTA) {
                // While the library still reports isOTA, only the Rx pipes are cut. The state
                // stream keeps feeding connection changes and is disposed by the releaseWhenIdle
                // hook once the library leaves OTA mode.
                Timber.tag(TAG).w("flow cancelled while OTA in progress -> keep Jieli session for reconnect")
                progressDisposable?.dispose()
                notifyDisposable?.dispose()
                setupDisposable?.dispose()
                // 等会话空闲后再 release, 并停止状态流
                manager.releaseWhenIdle("flow cancelled mid-session") { stateDisposable?.dispose() }
                return@setCancellable
            }
            // Outside an upgrade, every stream is disposed at once, including the state stream.
            progressDisposable?.dispose()
            notifyDisposable?.dispose()
            setupDisposable?.dispose()
            stateDisposable?.dispose()
            // 正常完成: 延迟回收
            if (completedOk) {
                // After a successful upgrade, release is delayed by finishTeardownDelayMs (5 s),
                // and the delayed step also frees the send queue.
                manager.releaseAfterFinish()
                return@setCancellable
            }

            // 非 OTA: 释放 sendQueue 后 release
            manager.releaseSendQueue()
            manager.release()
        }
    }.doOnError { error ->
        Timber.tag(TAG).w(error, "OTA flow -> onError (%s)", error.javaClass.simpleName)
    }

    /** 连接断开类错误: 若 OTA 会话仍存活则保留会话等待回连. */
    private fun isConnectionLost(e: Throwable) =
        e is BleDisconnectedException || e is BleGattCallbackTimeoutException

    /**
     * Adapts BluetoothOTAManager to a link it does not own. Connect and disconnect requests are
     * only logged and no BluetoothGatt is exposed. Outgoing bytes go through a serial write queue
     * to either SPP or AE01, and RCSP init results become a one-shot Single.
     */
    private class JieliOtaManager(
        ctx: Context,
        private val device: BluetoothDevice,
        private val rxBleConnection: RxBleConnection?,
        spp: SppBaseConnection?,
        private val mtuMaxBatchSize: Int,
        private val rawDataBridge: RawDataBridge?,
    ) : BluetoothOTAManager(ctx) {

        /**
         * 走 BLE write 特征(ae01) 或 SPP 通道. 二选一:
         * - spp 非空: 走 SPP 通道, writeCharacteristic 忽略.
         * - 否则: 走 BLE ae01 向 characteristic 写.
         */
        @Volatile private var writeCharacteristic: BluetoothGattCharacteristic? = null
        /**
         * Preset from the constructor on the SPP path and set again by bindSppConnection. When it
         * is non-null, writeOne uses it ahead of writeCharacteristic.
         */
        @Volatile private var sppConnection: SppBaseConnection? = spp

        /** 正常完成后延迟回收的计时器句柄. */
        private var releaseDisposable: Disposable? = null

        /** 守卫轮询释放句柄(releaseWhenIdle): 等 SDK 退出 OTA(!isOTA)后再 release. */
        private var releaseGuardDisposable: Disposable? = null
        // 分块写块大小: 绑定写特征时按 mtuMaxBatchSize 设置
        @Volatile private var batchSize: Int = 20
        /**
         * A packet gets at most 8 attempts, the first plus up to 7 retries, each retry delayed by
         * writeRetryDelayMs.
         */
        private val writeMaxRetry = 7
        private val writeRetryDelayMs = 120L
        /**
         * Halving of the batch size stops at this floor. bindWriteCharacteristic also lifts
         * mtuMaxBatchSize to this value.
         */
        private val minBatchSize = 20

        /** 写队列: Schedulers.io() 上 concatMap 串行写. */
        private val sendQueue: PublishSubject<ByteArray> = PublishSubject.create()
        /**
         * Cleared by releaseSendQueue. After that, packets given to sendQueue have no subscriber
         * and are not written.
         */
        private var sendDisposable: Disposable? = null

        /** 写成功后自适应收缩的实际写块大小. */
        @Volatile private var effectiveBatchSize: Int = batchSize

        /** RCSP 初始化就绪后单次放行升级命令的信号. */
        private val rcspReady = SingleSubject.create<Boolean>()
        /**
         * Lets only the first init result, success or error, reach the subject. Later onRcspInit
         * or onRcspError calls are ignored.
         */
        private val rcspReadyDone = AtomicBoolean(false)

        /** 杰理侧看到的连接状态, 由连接状态流更新. */
        @Volatile var linkConnected = true

        /**
         * Delay used by releaseAfterFinish before the queue is freed and the manager is released.
         */
        private val finishTeardownDelayMs = 5_000L

        /** 空闲释放的轮询间隔(ms)与最大轮询次数. */
        private val releaseGuardIntervalMs = 2_000L
        /**
         * 450 ticks at 2 s give the idle guard 900 s before it gives up.
         */
        private val releaseGuardMaxTicks = 450L

        init {
            // concatMapSingle writes one packet at a time in queue order. The next packet starts
            // only after the previous one succeeded or was dropped. The queue is subscribed here at
            // once (writes move to io), so a packet sent right after construction is not lost.
            sendDisposable = sendQueue
                .observeOn(Schedulers.io())
                .concatMapSingle { data ->
                    writeWithRetry(data)
                        .doOnSuccess { Timber.tag(TAG).d("write OK len=%d", data.size) }
                        .doOnError { Timber.tag(TAG).e(it, "write FAILED len=%d", data.size) }
                        .onErrorReturn { data }
                }
                .subscribe(
                    { /* noop */ },
                    { e -> Timber.tag(TAG).w(e, "send queue error") },
                )
            // rcspInit 结果回调: 供 awaitRcspReady 单次发射成功或失败
            addOnRcspCallback(object : OnRcspCallback {
                // A false isOk fails the ready signal, which ota() turns into a not-ready
                // IllegalStateException before any upgrade starts.
                override fun onRcspInit(device: BluetoothDevice?, isOk: Boolean) {
                    Timber.tag(TAG).d("onRcspInit success=%b", isOk)
                    if (isOk) completeRcspReady()
                    else completeRcspReadyError(IllegalStateException("RCSP init failed (device auth/prepare)"))
                }

                // A prepare error also fails the ready signal. If init has already completed, the
                // guard reduces this to a log line.
                override fun onRcspError(device: BluetoothDevice?, error: BaseError?) {
                    val code = error?.code
                    val sub = error?.subCode
                    Timber.tag(TAG).w("onRcspError(prepare) code=%s sub=%s msg=%s", code, sub, error?.message)
                    completeRcspReadyError(IllegalStateException("RCSP prepare error code=$code sub=$sub msg=${error?.message}"))
                }
            })
        }

        /**
         * 写一包(带退让重试). 首次重试沿用原块大小, 之后每次减半, 不低于 minBatchSize.
         */
        private fun writeWithRetry(data: ByteArray, attemptNo: Int = 0, currentBatch: Int = effectiveBatchSize): Single<ByteArray> =
            writeOne(data, currentBatch)
                .doOnSuccess { shrinkBatchSizeTo(currentBatch) }
                .onErrorResumeNext { e ->
                    if (isRetryableWriteError(e) && attemptNo < writeMaxRetry) {
                        // The first retry keeps the size and later retries halve it. Example,
                        // starting at 244: attempts use 244, 244, 122, 61, 30, 20, 20, 20. 30/2 =
                        // 15 is raised to 20. If the eighth attempt fails, the error passes on and
                        // the queue drops the packet.
                        val nextBatch = if (attemptNo == 0) currentBatch else (currentBatch / 2).coerceAtLeast(minBatchSize)
                        Timber.tag(TAG).w(
                            "write retry %d/%d (len=%d, batch=%d->%d) after %s",
                            attemptNo + 1, writeMaxRetry, data.size, currentBatch, nextBatch, e.javaClass.simpleName,
                        )
                        // The delay runs on io, and the retry re-enters writeWithRetry with the
                        // next attempt number and size, so the chain nests at most 7 levels.
                        Single.timer(writeRetryDelayMs, TimeUnit.MILLISECONDS, Schedulers.io())
                            .flatMap { writeWithRetry(data, attemptNo + 1, nextBatch) }
                    } else Single.error(e)
                }

        /**
         * Only lowers effectiveBatchSize. A success at a size below the current one becomes the
         * first-attempt size for later packets. Example: after a success at 122 with 244 current,
         * later packets start at 122. Only bindWriteCharacteristic raises it again.
         */
        private fun shrinkBatchSizeTo(size: Int) {
            if (size >= effectiveBatchSize || size < minBatchSize) return
            Timber.tag(TAG).i("batch size adapt: %d -> %d", effectiveBatchSize, size)
            effectiveBatchSize = size
        }

        /**
         * A disconnect or any other error fails the packet without retry.
         */
        private fun isRetryableWriteError(e: Throwable): Boolean = when (e) {
            is BleGattCannotStartException,
            is BleGattCallbackTimeoutException,
            is SppIOException -> true
            else -> false
        }

        private fun completeRcspReady() { if (rcspReadyDone.compareAndSet(false, true)) rcspReady.onSuccess(true) }
        private fun completeRcspReadyError(e: Throwable) { if (rcspReadyDone.compareAndSet(false, true)) rcspReady.onError(e) }
        /**
         * Returns the subject itself. Because a SingleSubject keeps its result, a subscriber
         * arriving after init has finished still gets that result at once.
         */
        fun awaitRcspReady(): Single<Boolean> = rcspReady

        override fun getConnectedBluetoothGatt(): BluetoothGatt? = null  // 连接由 WearKit 管理, 不提供 gatt
        /**
         * Follows linkConnected, so the library sees no device while the connector is disconnected
         * or connecting.
         */
        override fun getConnectedDevice(): BluetoothDevice? = if (linkConnected) device else null
        /**
         * Connect requests from the library are only logged, so reconnection is left to the
         * connector.
         */
        override fun connectBluetoothDevice(device: BluetoothDevice?) {
            // WearKit 已接管设备连接, 无需额外连接
            Timber.tag(TAG).d("connectBluetoothDevice(%s) -> handled by WearKit/库内自动回连", device?.address)
        }
        override fun disconnectBluetoothDevice(device: BluetoothDevice?) {
            // WearKit 拥有连接, 不主动断开
            Timber.tag(TAG).d("disconnectBluetoothDevice(%s) -> keep WearKit connection", device?.address)
        }

        /**
         * Returns true once the packet is queued, not once it is written, and a later write
         * failure is only logged. Null data is refused; empty data counts as sent and is not
         * queued.
         */
        override fun sendDataToDevice(device: BluetoothDevice?, data: ByteArray?): Boolean {
            if (data == null) return false
            if (data.isEmpty()) return true
            // SPP 或 BLE 写特征任一可用即可
            if (sppConnection == null && writeCharacteristic == null) {
                Timber.tag(TAG).w("sendDataToDevice: write channel not ready")
                return false
            }
            sendQueue.onNext(data)
            return true
        }

        /**
         * Reads the link from the volatile fields on each call, so a channel bound after
         * construction serves the next packet. SPP writes the whole packet in one call. BLE writes
         * directly when the packet fits currentBatch and otherwise uses a long write in
         * currentBatch-sized chunks.
         */
        private fun writeOne(data: ByteArray, currentBatch: Int = batchSize): Single<ByteArray> {
            // SPP 通道: 直接写 SPP 连接, 无需 GATT 写特征.
            val sppConn = sppConnection
            if (sppConn != null) {
                // writeData runs inside fromAction on the queue's io thread. The 15 s timeout
                // fails the attempt with a TimeoutException, which isRetryableWriteError does not
                // retry.
                return Completable.fromAction { sppConn.writeData(data) }
                    .timeout(15, TimeUnit.SECONDS)
                    .andThen(Single.just(data))
            }

            val ch = writeCharacteristic ?: return Single.error(IllegalStateException("write char not ready"))
            val conn = rxBleConnection ?: return Single.error(IllegalStateException("ble connection not ready"))
            // 单包<=batch 直写; 超 batch 走 long write. 均带超时兜底.
            if (data.size <= currentBatch) {
                return conn.writeCharacteristic(ch, data)
                    .timeout(15, TimeUnit.SECONDS)
            }
            // The long write's subscription is tied to the Single, so a timeout or dispose cancels
            // it. On success the Single emits the original bytes.
            return Single.create<ByteArray> { emitter ->
                val op = conn.createNewLongWriteBuilder()
                    .setBytes(data)
                    .setCharacteristic(ch)
                    .setMaxBatchSize(currentBatch)
                    .build()
                emitter.setDisposable(op.subscribe(
                    { emitter.onSuccess(data) },
                    { err -> emitter.tryOnError(err) },
                ))
            }.timeout(30, TimeUnit.SECONDS)
        }

        /** 仅释放发送队列(不销毁 manager). */
        fun releaseSendQueue() {
            // Stops the concatMap subscription without touching the library session. Calling it
            // again is harmless because the handle is nulled.
            sendDisposable?.dispose()
            sendDisposable = null
        }

        /**
         * 正常完成后的整会话回收: 延迟 [finishTeardownDelayMs] 后释放发送队列并 [release].
         */
        fun releaseAfterFinish() {
            // Repeated calls schedule the teardown only once, because the timer handle is kept and
            // never reset.
            if (releaseDisposable != null) return // 已调度过
            releaseDisposable = Completable.timer(finishTeardownDelayMs, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe({
                    Timber.tag(TAG).d("finish teardown: release now")
                    releaseSendQueue()
                    release()
                }, { Timber.tag(TAG).w(it, "releaseAfterFinish") })
        }

        /**
         * 释放杰理会话, 但等 SDK 退出 OTA(isOTA 回 false)后再执行; 轮询达上限后放弃, 不 release.
         *
         * @param reason 日志中的原因标签
         * @param onRelease release 前执行的钩子
         */
        fun releaseWhenIdle(reason: String, onRelease: (() -> Unit)? = null) {
            // Polls isOTA every 2 s on io. The first tick where it is false runs the hook, frees
            // the queue and releases. If 450 ticks pass with no idle tick, the stream completes
            // without a release. Like releaseAfterFinish, it schedules only once.
            if (releaseGuardDisposable != null) return // 已调度过
            var released = false
            releaseGuardDisposable = Observable.interval(releaseGuardIntervalMs, TimeUnit.MILLISECONDS, Schedulers.io())
                .take(releaseGuardMaxTicks)
                .filter { !isOTA }
                .take(1)
                .subscribe({
                    released = true
                    Timber.tag(TAG).i("release when idle (%s): Jieli session ended", reason)
                    onRelease?.invoke()
                    releaseSendQueue()
                    release()
                }, { Timber.tag(TAG).w(it, "releaseWhenIdle") }, {
                    // take(1) also completes after a release, so released tells that case apart
                    // from giving up.
                    if (!released) Timber.tag(TAG).w("releaseWhenIdle(%s) gave up after %d s (Jieli session still busy)",
                        reason, releaseGuardMaxTicks * releaseGuardIntervalMs / 1000)
                })
        }

        // 转发设备回包 + 连接状态给杰理库
        fun feedDeviceData(device: BluetoothDevice?, data: ByteArray) {
            // Forwards device bytes into the library's receive path.
            onReceiveDeviceData(device, data)
        }

        /**
         * Forwards a connection status into the library. ota() passes 1 at setup and 0 or 3 from
         * the connector state.
         */
        fun feedConnectionState(device: BluetoothDevice?, status: Int) {
            onBtDeviceConnection(device, status)
        }

        /**
         * 绑定 AE01 写特征, 按 mtuMaxBatchSize(不低于 20)设置块大小, 并启用 RxBle 诊断日志.
         */
        fun bindWriteCharacteristic(writeChar: BluetoothGattCharacteristic) {
            // Called when notification setup emits on the BLE path. Example: an mtuMaxBatchSize of
            // 0 gives a batchSize of 20. Resetting effectiveBatchSize here undoes any shrink from
            // earlier retries.
            writeCharacteristic = writeChar
            batchSize = mtuMaxBatchSize.coerceAtLeast(20)
            effectiveBatchSize = batchSize
            Timber.tag(TAG).i(
                "bind write char uuid=%s writeType=%d props=0x%02X batchSize=%d (mtuMaxBatchSize=%d)",
                writeChar.uuid, writeChar.writeType, writeChar.properties, batchSize, mtuMaxBatchSize,
            )
            if (DEBUG_RXBLE_LOG) enableRxBleDiagnosticLog()
        }

        /** 绑定 SPP 数据通道. 回包由调用方经 rawDataBridge 经 [feedDeviceData] 送入杰理. */
        fun bindSppConnection(c: SppBaseConnection) {
            // Also done in the constructor on the SPP path. Setting it makes writeOne take the SPP
            // branch for every later packet.
            sppConnection = c
            Timber.tag(TAG).i("bind SPP connection mac=%s", c.deviceMacAddress)
        }

        /**
         * The raw-data listener is cleared before the library's own release, so no further SPP
         * bytes are fed in after this point.
         */
        override fun release() {
            // 摘除底层监听
            rawDataBridge?.setRawDataListener(null)
            super.release()
        }

        private fun enableRxBleDiagnosticLog() {
            RxBleLog.setLogLevel(3)
        }

        /**
         * 进入杰理 OTA 内部状态机, 进度/完成/错误统一经 callback 转 Observable.
         * - onProgress -> 进度 0-100
         * - onStopOTA -> onComplete
         * - onCancelOTA/onError -> onError
         */
        fun startOtaInternal(): Observable<Int> = Observable.create { emitter ->
            startOTA(object : IUpgradeCallback {
                // 进入固件升级阶段后进度映射到 10-100, 之前映射到 0-10.
                private var firmwarePhase = false
                // Highest raw progress seen since onStartOTA. It never drops, even after the phase
                // switch.
                private var rawMax = 0f

                override fun onStartOTA() {
                    Timber.tag(TAG).d("onStartOTA")
                    // Both values reset at each start, so a new run begins in the 0-10 band.
                    rawMax = 0f; firmwarePhase = false
                }

                override fun onNeedReconnect(address: String?, isNewReconnectWay: Boolean) {
                    // 需要重连 -> 进入固件升级阶段
                    Timber.tag(TAG).d("onNeedReconnect addr=%s new=%b", address, isNewReconnectWay)
                    firmwarePhase = true
                }

                // Example: raw climbs to 100 in the first stage (shown as 10), then drops to 5.
                // Because rawMax is at least 30 and 5 + 10 < 100, the firmware phase starts, and 5
                // shows as 10 + 4.5 = 14.5, rounded to 15. Before the switch, a raw 50 shows as 5.
                override fun onProgress(type: Int, progress: Float) {
                    // 原始进度明显回退时视为进入固件升级阶段
                    if (!firmwarePhase && rawMax >= 30f && progress + 10f < rawMax) {
                        firmwarePhase = true
                        Timber.tag(TAG).i("progress phase -> firmware upgrade (raw %.1f -> %.1f)", rawMax, progress)
                    }
                    rawMax = max(rawMax, progress)
                    val display = if (firmwarePhase) 10f + progress * 0.9f else progress * 0.1f
                    Timber.tag(TAG).d("onProgress type=%d raw=%.1f -> total=%d (firmwarePhase=%b)", type, progress, display.roundToInt(), firmwarePhase)
                    if (!emitter.isDisposed) emitter.onNext(display.roundToInt().coerceIn(0, 100))
                }

                // Completion here makes ota() emit a final 100 and take the delayed teardown.
                override fun onStopOTA() {
                    Timber.tag(TAG).d("onStopOTA")
                    if (!emitter.isDisposed) emitter.onComplete()
                }

                // This error is not a lost-link error, so reportError always ends the flow with
                // it.
                override fun onCancelOTA() {
                    Timber.tag(TAG).d("onCancelOTA")
                    if (!emitter.isDisposed) emitter.tryOnError(IllegalStateException("OTA cancelled"))
                }

                override fun onError(error: BaseError?) {
                    // Missing fields default to -1 and "unknown", which never match the codes
                    // checked below.
                    val code = error?.code ?: -1
                    val sub = error?.subCode ?: -1
                    val msg = error?.message ?: "unknown"
                    // code/sub 为 16399 或 16396 时视为设备固件与文件相同, 按完成处理
                    val sameVersion =
                        code == 16399 || code == 16396 ||
                        sub == 16399 || sub == 16396
                    // This branch completes just like onStopOTA, so ota() also emits 100 and
                    // finishes normally.
                    if (sameVersion) {
                        Timber.tag(TAG).i("device firmware equals the file (code=%d sub=%d) -> no need to upgrade", code, sub)
                        if (!emitter.isDisposed) emitter.onComplete()
                    } else {
                        Timber.tag(TAG).w("onError code=%d sub=%d msg=%s", code, sub, msg)
                        if (!emitter.isDisposed) emitter.tryOnError(IllegalStateException("Jieli OTA error code=$code sub=$sub msg=$msg"))
                    }
                }
            })
        }
    }
}
