package com.pritezo.fitcloud.sdk.internal.ability.file.retriever

import android.os.Build
import com.pritezo.fitcloud.sdk.exception.FcFileTransferException
import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.ability.file.FileAbility
import com.pritezo.fitcloud.sdk.internal.ability.file.FileCategoryHelper
import com.pritezo.fitcloud.sdk.internal.ability.file.FileType2
import com.pritezo.fitcloud.sdk.internal.ability.file.wifi.FcWifiConnector
import com.pritezo.fitcloud.sdk.internal.ability.file.wifi.FcWifiFilePuller
import com.pritezo.fitcloud.sdk.internal.ability.file.wifi.FcWifiLocalHotspotConnector
import com.pritezo.fitcloud.sdk.internal.ability.file.wifi.FcWifiP2pConnector
import com.pritezo.fitcloud.sdk.internal.ability.file.wifi.FcWifiStationConnector
import com.pritezo.fitcloud.sdk.model.file.FcFileInfo
import com.pritezo.fitcloud.sdk.model.file.FcFileTransferEvent
import com.pritezo.wearkit.base.DebugFlags
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.mapError
import com.pritezo.wearkit.base.utils.FlagUtil
import com.pritezo.wearkit.base.wifi.LocalHotspotConnector
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import timber.log.Timber

/**
 * WiFi file transfer retriever with automatic connection recovery and retry logic.
 *
 * This retriever manages the complete WiFi file transfer lifecycle:
 * 1. Establishes WiFi connection via [FcWifiConnector.establishConnection]
 * 2. Pulls files from the watch via [FcWifiFilePuller]
 * 3. Handles connection failures with automatic retry and connector rotation
 * 4. Monitors device disconnection to abort transfers
 *
 * ## Features
 *
 * - **Automatic retry**: Up to [MAX_RETRIES] retries with exponential backoff
 * - **Connector rotation**: Round-robin through available wireless connectors (P2P → STA → LOCAL_HOTSPOT) on retry
 * - **Disconnect detection**: Monitors the device connection state and aborts transfer if device disconnects
 * - **SUGGEST_DISABLE_WIFI handling**: If [LocalHotspotConnector.LocalHotspotException.suggestDisableWifi] is true
 *   and STA or P2P is available, LocalHotspot is skipped for the remaining attempts; otherwise the transfer
 *   fails after [FAILURE_LIMIT] consecutive such failures
 *
 * ### Capability Gate
 *
 * The actual connector creation is guarded by runtime capability checks:
 *
 * | Flag | API Level | Connector |
 * |------|-----------|-----------|
 * | `1` | API 26+ | [FcWifiLocalHotspotConnector] |
 * | `2` | API 29+ | [FcWifiStationConnector] |
 * | `4` | any | [FcWifiP2pConnector] |
 *
 * This gate is evaluated at runtime via [capabilities].
 *
 * The connector rotation respects the runtime capability configuration:
 *
 * ```
 * On attempt N:
 *   1. availableKinds = availableKinds(capabilities, localHotspotSkipped)
 *   2. kind = availableKinds[connectorCounter % availableKinds.size]
 *   3. activeConnector = createConnector(kind)
 * ```
 *
 * ## Error Handling
 *
 * Non-retryable errors (these are thrown immediately without retry):
 * - [FcUnSupportFeatureException]
 * - [FcFileTransferException] with code 1, 5, 8 or 9
 *
 * @param connector [FcConnectorImpl] providing access to the watch
 * @param fileClient [FileAbility] for deleting files on the device after download
 */
internal class WifiRetriever(
    private val connector: FcConnectorImpl,
    private val fileClient: FileAbility,
) : FileTransferer {

    private val application = connector.application

    private val preparer = WifiBleRetriever(connector)

    /**
     * Transfers files using WiFi with automatic retry and connector rotation.
     *
     * Transfer flow:
     * 1. Establish WiFi connection via [FcWifiConnector] (P2p, Station or LocalHotspot)
     * 2. Pull files from device
     * 3. On failure: retry with next connector in rotation (or skip LocalHotspot if suppressed)
     * 4. After each successful file pull, deletes device-side file (unless [FileCategoryHelper.isConfigFile])
     *
     * @param category Category of files to transfer (used for delete API)
     * @param saveDir Local directory to save files
     * @param files List of files to transfer
     * @return Observable emitting transfer progress events
     */
    override fun transfer(
        category: FileType2,
        saveDir: File,
        files: List<FcFileInfo>,
    ): Observable<FcFileTransferEvent> {
        // With no files there is nothing to pull, so completion is reported at once with empty
        // lists and no WiFi connection is opened.
        if (files.isEmpty()) {
            return Observable.just(FcFileTransferEvent.OnAllCompleted(emptyList(), emptyList()))
        }
        // Shared across retries so that each attempt pulls only the files still pending, while
        // progress indexes keep counting from the files already done.
        val progress = TransferProgress(files)
        val execution = createExecution { connection ->
            FcWifiFilePuller(application, connection.isP2p).pull(
                connection.endpointAddress,
                progress.snapshotFiles(),
                saveDir
            ).mapError { FcFileTransferException(6, cause = it) }
                .concatMap { event ->
                    val event = progress.mapEvent(event)
                    // Files are deleted on the device only after they are saved locally, and
                    // config files are kept there. A failed delete is ignored so it cannot fail
                    // the transfer, and the event is emitted only after the delete finishes.
                    if (event is FcFileTransferEvent.OnFileCompleted && !FileCategoryHelper.isConfigFile(event.devicePath)) {
                        fileClient.deleteFile2(event.devicePath, category)
                            .onErrorComplete()
                            .andThen(Observable.just(event))
                    } else {
                        Observable.just(event)
                    }
                }
        }
        // doFinally sits inside the retry, so WiFi is disabled after every attempt ends, before
        // the next attempt reconnects. The disable call is not awaited.
        return execution.observable.doFinally {
            preparer.disableWifi().subscribe()
        }.withDisconnectAndRetry(execution.session)
    }

    private data class WifiExecution<T>(
        val observable: Observable<T>,
        val session: RetrySession,
    )

    private fun <T> Observable<T>.withDisconnectAndRetry(session: RetrySession): Observable<T> {
        return takeUntilDisconnected().retryWithSession(session)
    }

    private fun <T> Observable<T>.takeUntilDisconnected(): Observable<T> {
        // startWithItem checks the current state, so a device that is already disconnected aborts
        // at once instead of waiting for a change. Code 9 is in the no-retry list, so a disconnect
        // ends the whole transfer.
        val errorWhenDisconnected = connector.connector.observeState()
            .startWithItem(connector.connector.state)
            .filter { it != ConnectorState.CONNECTED }
            .take(1)
            .doOnNext { Timber.tag(TAG).w("device disconnected: %s, abort wifi action", it) }
            .flatMap { Observable.error<T>(FcFileTransferException(9)) }
        return takeUntil(errorWhenDisconnected)
    }

    private class TransferProgress(allFiles: List<FcFileInfo>) {
        private val totalCount = allFiles.size
        private var completedCount = 0
        private val files = allFiles.toMutableList()
        private val devicePaths = mutableListOf<String>()
        private val savePaths = mutableListOf<String>()

        @Synchronized
        fun snapshotFiles(): List<FcFileInfo> {
            // Runs at the start of each attempt. Example: with 5 files and 2 done, the pull gets
            // the 3 left, and its index 0 is reported as 2.
            completedCount = devicePaths.size
            return files.toList()
        }

        @Synchronized
        fun mapEvent(event: FcFileTransferEvent): FcFileTransferEvent {
            return when (event) {
                is FcFileTransferEvent.OnFileProgress -> FcFileTransferEvent.OnFileProgress(
                    event.index + completedCount,
                    totalCount, event.progress, event.speed
                )

                is FcFileTransferEvent.OnFileCompleted -> {
                    // Removing the file here keeps a retry from pulling it again.
                    files.removeAll { it.path == event.devicePath }
                    devicePaths.add(event.devicePath)
                    savePaths.add(event.savePath)
                    // The index is the count of files done across all attempts, so it runs from 1
                    // to totalCount.
                    FcFileTransferEvent.OnFileCompleted(
                        devicePaths.size, totalCount,
                        event.devicePath, event.savePath, event.extraJson
                    )
                }

                is FcFileTransferEvent.OnAllCompleted -> {
                    // Lists every file saved across all attempts, not only those from the last
                    // pull.
                    FcFileTransferEvent.OnAllCompleted(devicePaths.toList(), savePaths.toList())
                }
            }
        }
    }

    private class RetrySession(val capabilities: WifiCapabilities) {
        val attemptCounter = AtomicInteger(0)
        val connectorCounter = AtomicInteger(0)
        val localHotspotSkipped = AtomicBoolean(false)

        // Consecutive failures suggesting to disable WiFi
        var attempts = 0
    }

    private fun <T> createExecution(action: (FcWifiConnector.Connection) -> Observable<T>): WifiExecution<T> {
        val session = RetrySession(capabilities())
        // The create block runs again on each resubscription from retryWhen, so every attempt
        // picks its connector from the session counters.
        val observable = Observable.create<T> { emitter ->
            if (emitter.isDisposed) {
                return@create
            }
            // If no connector is available, the exception is delivered as onError.
            // FcUnSupportFeatureException is never retried.
            val connector = connectorFor(session)
            val attemptId = session.attemptCounter.getAndIncrement()
            Timber.tag(TAG).i(
                "attempt %d, connectorCount %d, wifiConnector: %s",
                attemptId,
                session.connectorCounter.get(),
                connector.javaClass.simpleName
            )
            val disposables = CompositeDisposable()
            // Disposing downstream, through takeUntil or the end of retries, tears down both the
            // connection and the pull.
            emitter.setDisposable(disposables)
            disposables.add(
                connector.establishConnection().subscribe(
                    { connection ->
                        if (emitter.isDisposed) {
                            return@subscribe
                        }
                        Timber.tag(TAG)
                            .i(
                                "wifi connected ownerIp:%s endpointAddress:%s",
                                connection.ownerIp,
                                connection.endpointAddress,
                            )
                        disposables.add(action(connection).subscribe(
                            {
                                if (!emitter.isDisposed) {
                                    emitter.onNext(it)
                                }
                            },
                            { emitter.tryOnError(it) },
                            {
                                if (!emitter.isDisposed) {
                                    emitter.onComplete()
                                }
                            }
                        ))
                    }
                ) { error ->
                    Timber.tag(TAG).w(error, "wifi connection failed")
                    emitter.tryOnError(error)
                }
            )
        }
        return WifiExecution(observable, session)
    }

    private fun <T> Observable<T>.retryWithSession(session: RetrySession): Observable<T> {
        return this.retryWhen { observable ->
            // Create delay observable that depends on the retry count
            observable
                .zipWith(Observable.range(1, MAX_RETRIES + 1)) { error, count ->
                    Timber.tag(TAG).w(error, "retry error")
                    if (error is FcUnSupportFeatureException) {
                        throw error
                    }
                    if (error is FcFileTransferException) {
                        when (error.errorCode) {
                            1, 5, 8, 9 -> throw error // prevent retry
                        }
                    }
                    // With STA or P2P available, LocalHotspot is dropped and the consecutive count
                    // is reset. Otherwise two such failures in a row end the transfer with code
                    // 13.
                    if (isSuggestDisableWifi(error)) {
                        if (session.capabilities.isWirelessAvailable()) {
                            session.localHotspotSkipped.set(true)
                            session.attempts = 0
                            Timber.tag(TAG).i(
                                "suggestDisableWifi, skip LocalHotspot on next attempt"
                            )
                        } else {
                            session.attempts += 1
                            if (session.attempts >= FAILURE_LIMIT) {
                                throw FcFileTransferException(13, cause = error)
                            }
                        }
                    } else {
                        // Any other error breaks the run of consecutive SUGGEST_DISABLE_WIFI
                        // failures.
                        session.attempts = 0
                    }
                    if (count > MAX_RETRIES) {
                        Timber.tag(TAG).e(error, "retries exhausted")
                        throw error
                    } else {
                        // An aborted transfer (code 10) retries with the same connector. Other
                        // errors rotate to the next one.
                        if (!isTransferAborted(error)) {
                            session.connectorCounter.incrementAndGet()
                        }
                    }
                    count
                }
                .flatMap { count ->
                    val delaySeconds = BASE_DELAY shl (count - 1)
                    Timber.tag(TAG).i(
                        "retry %d/%d after %ds",
                        count,
                        MAX_RETRIES,
                        delaySeconds
                    )
                    Observable.timer(delaySeconds, TimeUnit.SECONDS)
                }
        }
    }

    private fun connectorFor(session: RetrySession): FcWifiConnector {
        val available = availableKinds(session.capabilities, session.localHotspotSkipped.get())
        if (available.isEmpty()) {
            throw FcUnSupportFeatureException()
        }
        // The index is taken again over the current list, so dropping LocalHotspot changes where
        // the rotation lands. Example: counter 3 over [P2p, Station] picks Station.
        val kind = available[session.connectorCounter.get() % available.size]
        Timber.tag(TAG).i("create connector:%s", kind)
        return createConnector(kind)
    }

    /**
     * Determines which wireless connectors are available at this point.
     *
     * ## 1. Debug Override
     * If [DebugFlags.debugPullType] is set:
     * - `0`/`1`: Normal mode
     * - `2`/`3`/`4`: Only the requested connector (throws if unavailable)
     * - Other: Throws [FcUnSupportFeatureException]
     *
     * ## 2. Normal Mode
     * Builds the list from [caps], then filters by:
     * - LocalHotspot is excluded when [localHotspotSkipped] is `true`
     *
     * @param caps the enabled wireless capabilities
     * @param localHotspotSkipped runtime flag — `true` once SUGGEST_DISABLE_WIFI
     *   was reported while STA or P2P is available, so LocalHotspot is no longer attempted
     * @return ordered list of connectors to rotate through
     * @throws FcUnSupportFeatureException if debug mode requests an unsupported connector
     */
    private fun availableKinds(caps: WifiCapabilities, localHotspotSkipped: Boolean): List<WifiConnectorKind> {
        when (val debugPullType = DebugFlags.debugPullType) {
            0, 1 -> {
                return buildList {
                    // This order sets the rotation: P2P first, then STA, then LocalHotspot.
                    listOf(WifiConnectorKind.P2p, WifiConnectorKind.Station, WifiConnectorKind.LocalHotspot)
                        .forEach loop@{
                            val supported = when (it) {
                                WifiConnectorKind.P2p -> caps.p2p
                                WifiConnectorKind.Station -> caps.station
                                WifiConnectorKind.LocalHotspot -> caps.localHotspot && !localHotspotSkipped
                            }
                            if (!supported) return@loop
                            add(it)
                        }
                }
            }
            2 -> if (caps.p2p) {
                return listOf(WifiConnectorKind.P2p)
            } else {
                throw FcUnSupportFeatureException("unsupport debug type:$debugPullType")
            }

            3 -> if (caps.localHotspot) {
                return listOf(WifiConnectorKind.LocalHotspot)
            } else {
                throw FcUnSupportFeatureException("unsupport debug type:$debugPullType")
            }

            4 -> if (caps.station) {
                return listOf(WifiConnectorKind.Station)
            } else {
                throw FcUnSupportFeatureException("unsupport debug type:$debugPullType")
            }

            else -> throw FcUnSupportFeatureException("unsupport debug type:$debugPullType")
        }
    }

    private fun createConnector(kind: WifiConnectorKind): FcWifiConnector {
        return when (kind) {
            WifiConnectorKind.LocalHotspot -> FcWifiLocalHotspotConnector(connector, preparer)
            WifiConnectorKind.P2p -> FcWifiP2pConnector(connector, preparer)
            WifiConnectorKind.Station -> FcWifiStationConnector(connector, preparer)
        }
    }

    private fun capabilities(): WifiCapabilities {
        // Each kind needs its feature flag bit (1, 2 or 4). LocalHotspot also needs API 26+, and
        // STA needs API 29+.
        val cfg = connector.featureConfig.wifiFeature
        return WifiCapabilities(
            sdkVersion >= Build.VERSION_CODES.O && FlagUtil.isFlagEnabled(cfg.featureFlags, 1),
            sdkVersion >= Build.VERSION_CODES.Q && FlagUtil.isFlagEnabled(cfg.featureFlags, 2),
            FlagUtil.isFlagEnabled(cfg.featureFlags, 4),
        )
    }

    private fun isTransferAborted(error: Throwable): Boolean {
        var current: Throwable? = error
        while (current != null) {
            // The whole cause chain is checked because the error may arrive wrapped, for example
            // as code 6 from the pull.
            if (current is FcFileTransferException
                && current.errorCode == 10
            ) {
                return true
            }
            current = current.cause
        }
        return false
    }

    private fun isSuggestDisableWifi(error: Throwable): Boolean {
        var current: Throwable? = error
        while (current != null) {
            if (current is LocalHotspotConnector.LocalHotspotException
                && current.suggestDisableWifi
            ) {
                return true
            }
            current = current.cause
        }
        return false
    }

    private enum class WifiConnectorKind {
        LocalHotspot,
        Station,
        P2p
    }

    private data class WifiCapabilities(
        val localHotspot: Boolean,
        val station: Boolean,
        val p2p: Boolean,
    ) {
        /**
         * Only STA or P2P count here. LocalHotspot is what gets skipped, so it cannot be the
         * fallback.
         */
        fun isWirelessAvailable(): Boolean = station || p2p
    }

    private companion object {
        const val TAG = "Fc#WifiRetriever"

        const val MAX_RETRIES = 3
        const val FAILURE_LIMIT = 2
        const val BASE_DELAY = 4L // seconds, exponential backoff base

        var sdkVersion = Build.VERSION.SDK_INT
    }
}
