/*
 * Serves camera-preview frames to a connected wearable over BLE. When the connector reports
 * CONNECTED, start() discovers the preview service and subscribes to its notify characteristic;
 * each notification starting with 0xAA 0x55 is parsed by handlePreviewRequest, which asks
 * sendFrameBitmap for a JPEG of the requested size. writeData splits the JPEG into MTU-sized
 * chunks with a trailer and sends each through sendData. The volatile isSending flag drops new
 * requests until every chunk of the current frame has finished, failed or been cancelled, and
 * clear() or release() tears the subscriptions down.
 */
package com.pritezo.fitcloud.sdk.v2.features.builtin.preview

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.polidea.rxandroidble3.NotificationSetupMode
import com.polidea.rxandroidble3.RxBleDeviceServices
import com.polidea.rxandroidble3.exceptions.BleCharacteristicNotFoundException
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.polidea.rxandroidble3.exceptions.BleGattCannotStartException
import com.pritezo.fitcloud.sdk.R
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.v2.features.FcFeature
import com.pritezo.fitcloud.sdk.v2.features.FcPreviewFeature
import com.pritezo.fitcloud.sdk.v2.utils.BitmapHelper
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import timber.log.Timber
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Owns the notification subscription, the chunk write subscriptions and the frame source for one
 * connector; all mutable state is volatile or a CompositeDisposable because Rx callbacks and the
 * caller's setters may run on different threads.
 */
internal class PreviewFeatureImpl(private val context: Context, private val connector: FcConnectorImpl) :
        FcFeature,
        FcPreviewFeature {

        companion object {
                private const val TAG = "Fc#PreviewImpl feat"

                /**
                 * A short write is retried at most this many times, so a single chunk gets up to
                 * four attempts.
                 */
                private const val MAX_RETRIES = 3

                /**
                 * The three UUIDs must all be present on the device; CharacteristicLookup checks
                 * both characteristics before notifications are set up.
                 */
                val SERVICE_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e25dcca8d")
                val NOTIFY_UUID: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e25dcca8d")

                val WRITE_UUID: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e25dcca8d")
        }

        /**
         * Must return a fresh Bitmap on each call, because sendFrameBitmap recycles whatever it
         * receives once compression is done.
         */
        @Volatile
        private var frameProvider: (() -> Bitmap?)? = null

        /**
         * True from the moment a frame starts compressing until its onComplete runs; requests that
         * arrive in between are dropped, not queued.
         */
        @Volatile
        internal var isSending = false
                private set

        /**
         * Service discovery subscription; start() disposes the old one first, so repeated starts
         * do not stack lookups.
         */
        @Volatile
        private var startDisposable: Disposable? = null

        /**
         * Notification subscription; writeData stops sending further chunks once this has been
         * disposed.
         */
        @Volatile
        private var writeDataDisposable: Disposable? = null

        /**
         * Holds the chunk writes of the frame being sent; clearing it cancels them.
         */
        private val chunkSubscriptions = CompositeDisposable()

        /**
         * Passed to BitmapHelper for both the live frame and the black placeholder; setJpegQuality
         * keeps it within 1..100.
         */
        @Volatile
        private var jpegQuality: Int = 100

        /**
         * Declared after every field that start() and clear() touch, so a first state emitted
         * synchronously during construction finds them already initialized; distinctUntilChanged
         * keeps repeated CONNECTED states from restarting discovery.
         */
        private val connectStateDisposable = connector
                .observerConnectorState()
                .map(ConnectionStateMapper)
                .distinctUntilChanged()
                .subscribe({
                        // true means CONNECTED; every other connector state maps to false and
                        // clears the feature.
                        if (it) {
                                Timber.tag(TAG).i("start:%s", Thread.currentThread().name)
                                start()
                        } else {
                                Timber.tag(TAG).i("stop:%s", Thread.currentThread().name)
                                clear()
                        }
                }, EmptyErrorConsumer)

        /**
         * The caller in start() catches exceptions from here, which covers a request too short for
         * the fixed offsets 5, 7, 10 and 14.
         */
        internal fun handlePreviewRequest(array: ByteArray, reqRecvTime: Long) {
                val width = BytesUtil.bytes2Int(array, 5, 2, true)
                val height = BytesUtil.bytes2Int(array, 7, 2, true)
                val maxPackageSize = BytesUtil.bytes2Int(array, 10, 2, true)
                val maxGroupSize = BytesUtil.bytes2Int(array, 14, 1, true)
                // The byte budget for the JPEG is package size times group size, e.g. 244 and 4
                // give 976, while a group size of 0 falls back to 244.
                val maxMemory = if (maxGroupSize == 0) maxPackageSize else maxPackageSize * maxGroupSize

                // The request is parsed before this check, but a drop only logs its age and sends
                // nothing.
                if (isSending) {
                        Timber.tag(TAG).i("isSending, drop request, age=${System.currentTimeMillis() - reqRecvTime}ms")
                        return
                }

                Timber.tag(TAG).i("[timing] req2start=${System.currentTimeMillis() - reqRecvTime}ms, w=$width, h=$height, maxMem=$maxMemory")
                sendFrameBitmap(width, height, maxMemory, reqRecvTime)
        }

        /**
         * Returns a Completable; a missing connection fails at once with BleDisconnectedException.
         */
        private fun sendData(bytes: ByteArray): Completable {
                val connection = connector.connector.getConnection()
                if (connection == null) {
                        return Completable.error(BleDisconnectedException())
                }
                // Payloads that fit one batch are written directly with a 10 s timeout and
                // retries; larger ones, such as a final chunk grown by its 4-byte trailer, go
                // through the long-write builder, which has no retry and passes its errors on.
                if (bytes.size <= connection.mtuMaxBatchSize) {
                        var retryCount = 0
                        // GATT start failures and timeouts are retried up to MAX_RETRIES times. Other
                        // failures are logged, and onErrorComplete then completes the stream, so
                        // callers never see a write error.
                        return connection.rxBleConnection.writeCharacteristic(WRITE_UUID, bytes)
                                .timeout(10, TimeUnit.SECONDS)
                                .ignoreElement()
                                .retry(Predicate<Throwable> { error ->
                                        Timber.tag(TAG).w(error, "failed to sendReplyInfo")

                                        // retryCount lives in the enclosing call, so the limit
                                        // covers GATT start failures and timeouts together, not
                                        // each kind separately.
                                        if (error is BleGattCannotStartException && retryCount < MAX_RETRIES) {
                                                retryCount++
                                                Timber.tag(TAG).w("GATT error, retry: $retryCount")
                                                return@Predicate true
                                        }

                                        if (error is TimeoutException && retryCount < MAX_RETRIES) {
                                                retryCount++
                                                Timber.tag(TAG).w("Timeout error, retry: $retryCount")
                                                return@Predicate true
                                        }

                                        Timber.tag(TAG).e(error, "Write failed after $retryCount retries")
                                        false
                                })
                                .onErrorComplete()
                } else {
                        return connection.rxBleConnection.createNewLongWriteBuilder()
                                .apply {
                                        setBytes(bytes)
                                        setCharacteristicUuid(WRITE_UUID)
                                        setMaxBatchSize(connection.mtuMaxBatchSize)
                                }.build().ignoreElements()
                }

        }

        /**
         * Uses the live frame when available, otherwise a black placeholder if a provider is set,
         * and does nothing when no provider exists.
         */
        private fun sendFrameBitmap(width: Int, height: Int, maxMemory: Int, reqRecvTime: Long = 0) {
                val provider = frameProvider
                // A throwing provider is treated like one returning null, so the request falls
                // through to the placeholder branch.
                val bitmap = try {
                        provider?.invoke()
                } catch (e: Exception) {
                        Timber.tag(TAG).w(e, "frameProvider failed")
                        null
                }

                // isSending is raised before the compression step, so a request arriving while the
                // JPEG is being built is dropped as well.
                if (bitmap != null && !bitmap.isRecycled) {
                        isSending = true
                        val compressStart = System.currentTimeMillis()
                        val bytes = BitmapHelper.processAndSaveBitmap(bitmap, width, height, maxMemory, jpegQuality)
                        val compressMs = System.currentTimeMillis() - compressStart
                        // The bitmap may already have been recycled by BitmapHelper or the
                        // provider, so it is checked again before recycling.
                        if (!bitmap.isRecycled) {
                                bitmap.recycle()
                        }
                        val bleStart = System.currentTimeMillis()
                        writeData(bytes) {
                                try {
                                        val bleMs = System.currentTimeMillis() - bleStart
                                        val totalMs = if (reqRecvTime > 0) System.currentTimeMillis() - reqRecvTime else -1L
                                        Timber.tag(TAG).i("[timing] compress=${compressMs}ms, ble=${bleMs}ms, total=${totalMs}ms, bytes=${bytes.size}")
                                        isSending = false
                                } catch (e: Exception) {
                                        Timber.tag(TAG).e(e, "onComplete failed, reset state")
                                        isSending = false
                                }
                        }
                } else if (frameProvider != null) {
                        isSending = true
                        // The placeholder is decoded from resources on each request and compressed
                        // with the same size limits as a live frame.
                        val resBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.img_camera_black)
                        val bytes = BitmapHelper.processAndSaveBitmap(resBitmap, width, height, maxMemory, jpegQuality)
                        writeData(bytes) {
                                try {
                                        isSending = false
                                } catch (e: Exception) {
                                        Timber.tag(TAG).e(e, "onComplete(black) failed, reset state")
                                        isSending = false
                                }
                        }
                } else {
                        Timber.tag(TAG).i("no frameProvider, skip request")
                }
        }

        /**
         * Called on CONNECTED and from init(); both paths dispose the previous discovery first, so
         * running it twice leaves one notification subscription.
         */
        private fun start() {
                startDisposable?.dispose()
                val connection = connector.connector.getConnection()
                if (connection == null) {
                        Timber.tag(TAG).w("connection is null")
                        return
                }
                startDisposable = connection.rxBleConnection
                        .discoverServices()
                        .flatMap(ServiceLookup)
                        .map(CharacteristicLookup)
                        .subscribe(
                                { notify ->
                                        writeDataDisposable = connection.rxBleConnection
                                                .setupNotification(notify, NotificationSetupMode.COMPAT)
                                                .switchMap(SendHeaderLogger)
                                                .retryWhen(RetryWhenMapper)
                                                .subscribe({
                                                        // Captured before logging, so the timing log in
                                                        // sendFrameBitmap includes the parse and the
                                                        // compression work.
                                                        val reqRecvTime = System.currentTimeMillis()
                                                        try {
                                                                Timber.tag(TAG).i("Upload preview callback ${BytesUtil.bytes2HexStr(it)}")
                                                                // Only frames starting with 0xAA 0x55 are preview
                                                                // requests; others are logged and ignored. An empty
                                                                // frame throws here, and the catch below absorbs it.
                                                                if (it[0] == 0xAA.toByte() && it[1] == 0x55.toByte()) {
                                                                        handlePreviewRequest(it, reqRecvTime)
                                                                }
                                                        } catch (e: Exception) {
                                                                Timber.tag(TAG).e(e, "handlePreviewRequest failed, reset state")
                                                                // Resets the flag so one bad request cannot block
                                                                // every later request.
                                                                isSending = false
                                                        }
                                                }, {
                                                        Timber.tag(TAG).w("Throwable = $it ,result.notify = $notify")
                                                })
                                }, UnknownErrorConsumer)
        }

        /**
         * onComplete is also invoked when there is no connection or no data, so isSending is
         * always reset on those paths.
         */
        private fun writeData(bytes: ByteArray, onComplete: (() -> Unit)? = null) {
                val connection = connector.connector.getConnection()
                if (connection == null) {
                        onComplete?.invoke()
                        return
                }
                Timber.tag(TAG).i("writeData: connection.mtuMaxBatchSize === ${connection.mtuMaxBatchSize}")
                // Cancels any chunks still pending from an earlier frame before the new frame's
                // chunks are queued.
                chunkSubscriptions.clear()
                // Each chunk keeps one byte for its marker, e.g. MTU 20 and 50 bytes give chunks
                // of 19, 19 and 12 bytes.
                val chunks = bytes.toList().chunked(connection.mtuMaxBatchSize - 1)
                val total = chunks.size
                val completedCount = AtomicInteger(0)
                if (total == 0) {
                        onComplete?.invoke()
                        return
                }
                chunks.forEachIndexed { index, list ->
                        if (writeDataDisposable?.isDisposed != true) {
                                val tempList = ArrayList<Byte>()
                                tempList.addAll(list)
                                // The last chunk carries 0x01, the total length as two bytes
                                // high-first, then 0x00; for 50 bytes it ends 01 00 32 00, so 12
                                // data bytes become 16. Every other chunk only gains 0x01.
                                if (index == chunks.lastIndex) {
                                        tempList.add(0x1)
                                        // Only the low 16 bits of the size are sent, so lengths of
                                        // 65536 bytes or more wrap around.
                                        tempList.add((bytes.size shr 8).toByte())
                                        tempList.add(bytes.size.toByte())
                                        tempList.add(0x0)
                                } else {
                                        tempList.add(0x1)
                                }
                                // All chunks are subscribed in this loop without waiting for the
                                // previous one, and completedCount counts them across threads.
                                val disposable = sendData(tempList.toByteArray())
                                        .doFinally {
                                                // doFinally runs on completion, error and disposal,
                                                // so every finished, failed or cancelled chunk
                                                // counts, and onComplete
                                                // fires once all chunks are counted.
                                                if (completedCount.incrementAndGet() >= total) {
                                                        onComplete?.invoke()
                                                }
                                        }
                                        .subscribe({}, { Timber.tag(TAG).w(it, "chunk write failed") })
                                // Added to the composite so clear() and the next frame can cancel
                                // it.
                                chunkSubscriptions.add(disposable)
                        }
                }
        }

        /**
         * Leaves connectStateDisposable alive, so a later CONNECTED state starts the feature
         * again.
         */
        override fun clear() {
                Timber.tag(TAG).i("clear")
                chunkSubscriptions.clear()
                isSending = false
                startDisposable?.dispose()
                writeDataDisposable?.dispose()
        }

        /**
         * Reports false only when no connection exists; true means discovery was started, not that
         * it succeeded.
         */
        override fun init(doIt: (Boolean) -> Unit) {
                val connection = connector.connector.getConnection()
                if (connection == null) {
                        Timber.tag(TAG).w("connection is null")
                        doIt(false)
                        return
                }
                start()
                doIt(true)
        }

        /**
         * Disposes the connection-state subscription before clearing, so the feature does not
         * restart after release.
         */
        override fun release() {
                Timber.tag(TAG).i("release")
                connectStateDisposable.dispose()
                clear()
        }

        // Backward-compatible: convert ByteArray/Bitmap to a frameProvider
        @Deprecated("")
        override fun setCurrentPreviewBytesArray(byteArray: ByteArray?, bitmap: Bitmap?) {
                // A byte array wins over a bitmap; the decode result may be null, which sends the
                // placeholder.
                frameProvider = when {
                        byteArray != null -> {{ BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size) }}
                        // Returns a copy on each call, so the stored bitmap survives the recycle
                        // in sendFrameBitmap.
                        bitmap != null -> {{ bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false) }}
                        else -> null
                }
        }

        /**
         * Passing null stops all replies, because sendFrameBitmap then skips requests.
         */
        override fun setFrameProvider(provider: (() -> Bitmap?)?) {
                frameProvider = provider
        }

        /**
         * Values are clamped, e.g. 0 becomes 1 and 150 becomes 100.
         */
        override fun setJpegQuality(quality: Int) {
                jpegQuality = quality.coerceIn(1, 100)
        }

        /**
         * Maps connector states to whether the preview should run.
         */
        private object ConnectionStateMapper : Function<ConnectorState, Boolean> {
                override fun apply(t: ConnectorState): Boolean {
                        return t == ConnectorState.CONNECTED
                }
        }

        /**
         * A missing service fails the discovery chain, and the failure reaches
         * UnknownErrorConsumer.
         */
        private object ServiceLookup : Function<RxBleDeviceServices, SingleSource<out BluetoothGattService>> {
                override fun apply(it: RxBleDeviceServices): SingleSource<out BluetoothGattService> =
                        it.getService(SERVICE_UUID)
        }

        /**
         * Verifies the write characteristic exists, then returns the notify characteristic, which
         * is the one subscribed to.
         */
        private object CharacteristicLookup : Function<BluetoothGattService, BluetoothGattCharacteristic> {
                override fun apply(it: BluetoothGattService): BluetoothGattCharacteristic {
                        if (it.getCharacteristic(WRITE_UUID) == null) {
                                throw BleCharacteristicNotFoundException(WRITE_UUID)
                        }
                        return it.getCharacteristic(NOTIFY_UUID)
                                ?: throw BleCharacteristicNotFoundException(NOTIFY_UUID)
                }
        }

        /**
         * switchMap flattens the notification Observable into its byte arrays; the log line marks
         * each time setup emits.
         */
        private object SendHeaderLogger : Function<Observable<ByteArray>, ObservableSource<out ByteArray>> {
                override fun apply(it: Observable<ByteArray>): ObservableSource<out ByteArray> {
                        Timber.tag(TAG).i("sendHeader")
                        return it
                }
        }

        /**
         * Feeds each notification error to RetryDelayMapper to decide between resubscribing and
         * ending.
         */
        private object RetryWhenMapper : Function<Observable<Throwable>, ObservableSource<*>> {
                override fun apply(errors: Observable<Throwable>): ObservableSource<*> =
                        errors.flatMap(RetryDelayMapper)
        }

        /**
         * A disconnect ends the notification subscription, and the error handler in start() logs
         * it; any other error resubscribes after 3 s, with no limit on attempts.
         */
        private object RetryDelayMapper : Function<Throwable, ObservableSource<out Long>> {
                override fun apply(error: Throwable): ObservableSource<out Long> {
                        if (error is BleDisconnectedException) {
                                return Observable.error(error)
                        }
                        Timber.tag(TAG).w(error, "notification stream error, retry in 3s")
                        return Observable.timer(3, TimeUnit.SECONDS)
                }
        }

        /**
         * Errors from the connection-state stream are dropped, so that subscription ends without
         * any log.
         */
        private object EmptyErrorConsumer : Consumer<Throwable> {
                override fun accept(it: Throwable) {
                        // connection state errors are ignored
                }
        }

        /**
         * Logs failures of service discovery and characteristic lookup; no retry follows, and only
         * the next start() tries again.
         */
        private object UnknownErrorConsumer : Consumer<Throwable> {
                override fun accept(it: Throwable) {
                        Timber.tag(TAG).w(it, "unknown error")
                }
        }
}
