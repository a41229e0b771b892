/*
 * Exposes a wearable's media files, logs, firmware update and RTSP live view through
 * ABMateManager, running every bulk transfer over a Wi-Fi link to the device. executeOverWifi
 * builds a cold Observable plus a WifiTransferSession; each subscription picks a connector kind
 * from that session's counters, opens the link, and only then runs the supplied action on the
 * resulting connection. The public methods wrap that Observable in doFinally or
 * doOnError/doOnDispose calls that turn the device subsystem off, then in withDisconnect, which
 * fails the stream when the main connector drops, and withRetry, which resubscribes with a delay
 * and advances the session toward another connector kind. Because the session outlives every
 * resubscription, retries continue where the previous attempt left off instead of starting again
 * from the first connector.
 */
package com.pritezo.wearkit.abmate.internal.ability.file

import android.app.Application
import android.os.Build
import com.galvozo.devicemanager.models.CameraOtaStateMode
import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.abmate.internal.ability.base.live.LiveCapability
import com.pritezo.wearkit.abmate.internal.builtin.wifi.AbMateLogFilePuller
import com.pritezo.wearkit.abmate.internal.builtin.wifi.AbMateMediaFilePuller
import com.pritezo.wearkit.abmate.internal.builtin.wifi.AbMateQzOtaDownloading
import com.pritezo.wearkit.abmate.internal.builtin.wifi.AbMateWifiConnector
import com.pritezo.wearkit.abmate.internal.builtin.wifi.AbMateWifiLocalHotspotConnector
import com.pritezo.wearkit.abmate.internal.builtin.wifi.AbMateWifiP2pConnector
import com.pritezo.wearkit.abmate.internal.builtin.wifi.AbMateWifiStationConnector
import com.pritezo.wearkit.apis.ability.file.WKFileAbility
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.model.file.WKFileChange
import com.pritezo.wearkit.apis.model.file.WKFileInfo
import com.pritezo.wearkit.apis.model.file.WKFileTransferEvent
import com.pritezo.wearkit.apis.model.file.P2pFileStatus
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.mapError
import com.pritezo.wearkit.base.utils.FlagUtil
import com.pritezo.wearkit.base.wifi.LocalHotspotConnector
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Implements WKFileAbility on top of the InternalConnector, whose application, ABMateManager and
 * connection state it reads.
 */
internal class InternalFileAbility(
    val connector: InternalConnector
) : WKFileAbility {

    private val context: Application = connector.application
    private val abMate: ABMateManager = connector.abMateManager

    /**
     * Plain support and the Wi-Fi requirement are reported unconditionally; RTSP support is
     * computed on each read from the connector's cached device ability and coprocessor data.
     */
    override val compat: WKFileAbility.Compat = object : WKFileAbility.Compat {
        override val isSupport: Boolean get() {
            return true
        }

        override val isSupportRtsp: Boolean get() {
            return LiveCapability.isSupportRtsp(
                connector.commManager.cachedDeviceAbility,
                connector.commManager.cachedDeviceCoprocessor
            )
        }

        override val isRequireWifi: Boolean get() {
            return true
        }
    }

    /**
     * Asks ABMateManager directly for the count, so no Wi-Fi link is opened.
     */
    override fun requestFilesCount(): Single<Int> {
        return abMate.getMediaFileCountInternal()
    }

    /**
     * Opens a Wi-Fi link, requests the listing from the endpoint address and converts each puller
     * exception type into a WKFileTransferException code. Any other error passes through
     * unchanged.
     */
    override fun requestFiles(): Single<List<WKFileInfo>> {
        val execution = executeOverWifi { connection ->
            AbMateMediaFilePuller(context, connection.isP2p)
                .requestFiles(connection.endpointAddress)
                .mapError {
                    // The mapped WKFileTransferException values are rethrown by withRetry without
                    // another attempt; only unmapped errors are retried.
                    when (it) {
                        is AbMateMediaFilePuller.BadRequestException -> WKFileTransferException(4)
                        is AbMateMediaFilePuller.IOException -> WKFileTransferException(5,
                            cause = it.cause
                        )

                        is AbMateMediaFilePuller.TlsException -> WKFileTransferException(6,
                            cause = it.cause
                        )

                        is AbMateMediaFilePuller.ForbiddenException -> WKFileTransferException(8)
                        is AbMateMediaFilePuller.EmptyFileException -> WKFileTransferException(2)
                        is AbMateMediaFilePuller.DataException -> WKFileTransferException(9,
                            cause = it.cause
                        )

                        is AbMateMediaFilePuller.ServerException -> WKFileTransferException(3)
                        is AbMateMediaFilePuller.TimeoutException -> WKFileTransferException(7,
                            cause = it.cause
                        )

                        is AbMateMediaFilePuller.NetworkException -> WKFileTransferException(5,
                            cause = it.cause
                        )

                        else -> it
                    }
                }
        }
        // doFinally sits inside the retry wrapper, so the subsystem is turned off after every
        // attempt, failed ones included. The turn-off call is fire-and-forget with its error
        // discarded. firstOrError keeps the first emitted listing, or fails if the stream
        // completes empty.
        return execution.observable.doFinally {
            abMate.turnOffSubSystem()
                .onErrorComplete()
                .subscribe()
        }.withDisconnectAndRetry(execution.session).firstOrError()
    }

    /**
     * A null saveDir falls back to the app's external cache directory.
     */
    override fun pullFiles(saveDir: File?): Observable<WKFileTransferEvent> {
        val targetDir = saveDir ?: context.externalCacheDir
        // && binds tighter than ||, so mkdirs runs only when the directory is missing. A null
        // directory, or one that cannot be created, fails at once with code 3 and no Wi-Fi is
        // opened.
        return if (targetDir == null || !targetDir.exists() && !targetDir.mkdirs()) {
            Observable.error(WKFileTransferException(3))
        } else {
            val execution = executeOverWifi { connection ->
                AbMateMediaFilePuller(context, connection.isP2p)
                    .pull(connection.endpointAddress, targetDir)
                    .mapError { errorCode ->
                        when (errorCode) {
                            AbMateMediaFilePuller.BUSY -> WKFileTransferException(10)
                            AbMateMediaFilePuller.INVALID_REQUEST,
                            AbMateMediaFilePuller.UNSUPPORTED_METHOD,
                            AbMateMediaFilePuller.UNAUTHORIZED,
                            AbMateMediaFilePuller.NOT_FOUND,
                            AbMateMediaFilePuller.INTERNAL_SERVER_ERROR -> WKFileTransferException(3)

                            AbMateMediaFilePuller.IO_ERROR,
                            AbMateMediaFilePuller.CONNECT_ERROR -> WKFileTransferException(5)

                            else -> throw IllegalStateException("unrecognized AbMateMediaFilePuller error code: $errorCode")
                        }
                    }
                    .concatMap { event ->
                        when (event) {
                            is AbMateMediaFilePuller.Event.Status -> {
                                // Status codes the mapping does not know become
                                // P2pFileStatus.Other instead of failing.
                                val status = when (event.status) {
                                    AbMateMediaFilePuller.STATUS_IDLE -> P2pFileStatus.Idle
                                    AbMateMediaFilePuller.STATUS_PREPARING -> P2pFileStatus.Preparing
                                    AbMateMediaFilePuller.STATUS_TRANSP_PREPARED -> P2pFileStatus.TransportPrepared
                                    AbMateMediaFilePuller.STATUS_TRANSFERRING -> P2pFileStatus.Transferring
                                    else -> P2pFileStatus.Other
                                }
                                Observable.just(
                                    WKFileTransferEvent.Status(event.id, status, event.value)
                                )
                            }

                            is AbMateMediaFilePuller.Event.Progress -> {
                                // The manager's progress is updated before the same value is
                                // emitted, so a failed update fails the stream.
                                abMate.updateMediaFileProgressInternal(event.id, event.value)
                                    .andThen(
                                        Observable.just(
                                            WKFileTransferEvent.Progress(
                                                event.id,
                                                event.value
                                            )
                                        )
                                    )
                            }

                            is AbMateMediaFilePuller.Event.Ready -> {
                                // The size comes from the saved file's length on disk. The pair's
                                // second value goes into WKFileInfo unchanged.
                                val file = event.filePair.first
                                val path = file.path
                                val size = file.length()
                                // The manager records the downloaded path and size before Ready is
                                // emitted.
                                abMate.onMediaFileDownloadedInternal(
                                    event.id,
                                    path,
                                    size
                                ).andThen(
                                    Observable.just(
                                        WKFileTransferEvent.Ready(
                                            WKFileInfo(
                                                event.id,
                                                event.fileName,
                                                file,
                                                event.filePair.second,
                                                size
                                            )
                                        )
                                    )
                                )
                            }

                        }
                    }
            }
            // Same per-attempt subsystem turn-off and disconnect/retry wrapping as requestFiles.
            execution.observable.doFinally {
                abMate.turnOffSubSystem()
                    .onErrorComplete()
                    .subscribe()
            }.withDisconnectAndRetry(execution.session)
        }
    }

    /**
     * Always saves to the external cache directory and emits the log puller's events without
     * converting them. Only its error codes are mapped, in the same way as pullFiles.
     */
    fun pullLogs(): Observable<WKFileTransferEvent> {
        val targetDir = context.externalCacheDir
        return if (targetDir == null || !targetDir.exists() && !targetDir.mkdirs()) {
            Observable.error(WKFileTransferException(3))
        } else {
            val execution = executeOverWifi { connection ->
                AbMateLogFilePuller(context, connection.isP2p)
                    .pull(connection.endpointAddress, targetDir)
                    .mapError { errorCode ->
                        when (errorCode) {
                            AbMateLogFilePuller.BUSY -> WKFileTransferException(10)

                            AbMateLogFilePuller.INVALID_REQUEST,
                            AbMateLogFilePuller.UNSUPPORTED_METHOD,
                            AbMateLogFilePuller.UNAUTHORIZED,
                            AbMateLogFilePuller.NOT_FOUND,
                            AbMateLogFilePuller.INTERNAL_SERVER_ERROR -> WKFileTransferException(3)

                            AbMateLogFilePuller.IO_ERROR,
                            AbMateLogFilePuller.CONNECT_ERROR -> WKFileTransferException(5)

                            else -> throw IllegalStateException("unrecognized AbMateLogFilePuller error code: $errorCode")
                        }
                    }

            }
            execution.observable.doFinally {
                abMate.turnOffSubSystem()
                    .onErrorComplete()
                    .subscribe()
            }.withDisconnectAndRetry(execution.session)
        }
    }

    /**
     * The manager's result code 0 means success; any other code becomes the WKOperationException
     * error code.
     */
    override fun deleteFile(path: String): Completable {
        return abMate.deleteMediaFileInternal(path)
            .flatMapCompletable {
                when (it) {
                    0 -> Completable.complete()
                    else -> Completable.error(WKOperationException(it))
                }
            }
    }

    /**
     * Same pattern as deleteFile, but success is compared against
     * ABMateManager.RESPONSE_CODE_SUCCESS.
     */
    override fun clearFile(): Completable {
        return abMate.clearMediaFileInternal()
            .flatMapCompletable {
                when (it) {
                    ABMateManager.RESPONSE_CODE_SUCCESS -> Completable.complete()
                    else -> Completable.error(WKOperationException(it))
                }
            }
    }

    /**
     * Never emits and never terminates.
     */
    override fun observeFileChange(): Observable<WKFileChange> {
        return Observable.never()
    }

    /**
     * Reports a single 0–99 firmware-update percentage. Transfer progress is scaled into the first
     * progressFactor points, and install progress fills the rest once the device reports
     * installation.
     */
    fun ota(file: File): Observable<Int> {
        // File.length is 0 both for an empty file and for a missing one, so either case fails with
        // code 3.
        if (file.length() <= 0) {
            return Observable.error(WKFileTransferException(3))
        }
        // Share (in percent) of the overall progress taken by the transfer phase
        val progressFactor = if (file.length() < 2.times(1024).times(1024)) {
            99
        } else {
            20
        }
        // The round counter lets a Wi-Fi error that arrives after the download finished be told
        // apart from a real failure within the same attempt.
        val state = OtaDownloadState()
        // The round id is read when the connection is ready, and the finish callback marks that
        // round.
        val execution = executeOverWifi(AbMateWifiConnector.Mode.Ota) { connection ->
            val roundId = state.currentRound()
            startOtaDownloading(connection.ownerIp, file) {
                state.markFinished(roundId)
            }
        }
        val localHotspotProgress = execution.observable
            .doOnSubscribe {
                // doOnSubscribe runs before Observable.create's body, so each retry starts a new
                // round before its action can read currentRound.
                state.nextRound()
            }
            .map {
                (it.times(progressFactor).div(100)).coerceAtMost(99)
            }
            .onErrorResumeNext { error ->
                if (state.isCurrentRoundFinished) {
                    Timber.tag(TAG).i("ignore wifi error after download finished")
                    Observable.empty()
                } else {
                    Observable.error(error)
                }
            }
        // takeUntil emits the install-end state and then completes. The filter keeps only
        // start-install and installing states, which the next step turns into percentages.
        return observeCameraOtaState()
            .takeUntil { it.isInstallEnd }
            .filter {
                it.isStartInstall || it.isInstalling
            }
            .concatMap { state ->
                if (state.isStartInstall) {
                    Observable.just(99)
                } else {
                    // Example with factor 20: range(0, 80) plus 20 emits 20 through 99, one value
                    // per second. With factor 99 it emits 99 once.
                    Observable.range(0, 100 - progressFactor)
                        .concatMap {
                            Observable.just(it + progressFactor).delay(1, TimeUnit.SECONDS)
                        }
                }
            }
            .publish { sharedStates ->
                Observable.merge(
                    localHotspotProgress.takeUntil(
                        sharedStates.skip(1)
                    ),
                    sharedStates
                )
            }
            .doOnError {
                // Unlike the other transfers, the subsystem is turned off only on error or
                // disposal, not on normal completion.
                abMate.turnOffSubSystem()
                    .onErrorComplete()
                    .subscribe()
            }.doOnDispose {
                abMate.turnOffSubSystem()
                    .onErrorComplete()
                    .subscribe()
            }.withDisconnectAndRetry(execution.session)
    }

    internal fun observeCameraOtaState(): Observable<CameraOtaStateMode> {
        // hide() hides the repository source's identity from callers.
        return abMate.repository.cameraOtaState.hide()
    }

    internal fun startOtaDownloading(
        ownerIp: String,
        file: File,
        onDownloadFinished: () -> Unit
    ): Observable<Int> {
        // A new AbMateQzOtaDownloading is created per call, and the finish callback is passed
        // through to it.
        return AbMateQzOtaDownloading(abMate)
            .execute(ownerIp, file, onDownloadFinished)
    }

    internal fun resolveWifiCapabilities(): WifiCapabilities {
        // With no value in the repository the mask 0x06 is used; it has bits 2 and 4 set and bit 1
        // clear.
        val wifiSupport = abMate.repository.wifiSupport.value ?: 0x06
        // Local hotspot also needs API 26 (O) and station needs API 29 (Q); P2P has no SDK check.
        // The sdkInt override changes these checks.
        return WifiCapabilities(
            localHotspot = sdkInt >= Build.VERSION_CODES.O &&
                    FlagUtil.isFlagEnabled(wifiSupport, 1),
            station = sdkInt >= Build.VERSION_CODES.Q &&
                    FlagUtil.isFlagEnabled(wifiSupport, 2),
            p2p = FlagUtil.isFlagEnabled(wifiSupport, 4),
        )
    }

    internal fun buildConnectorSequence(
        caps: WifiCapabilities,
        skipLocalHotspot: Boolean,
        mode: AbMateWifiConnector.Mode,
    ): List<WifiConnectorKind> {
        // RTSP prefers local hotspot first; every other mode tries it last.
        val preferredOrder = when (mode) {
            is AbMateWifiConnector.Mode.Rtsp -> listOf(
                WifiConnectorKind.LocalHotspot,
                WifiConnectorKind.P2p,
                WifiConnectorKind.Station,
            )

            else -> listOf(
                WifiConnectorKind.P2p,
                WifiConnectorKind.Station,
                WifiConnectorKind.LocalHotspot,
            )
        }
        // filter keeps the preferred order. Example: RTSP with all capabilities and
        // skipLocalHotspot true gives [P2p, Station].
        return preferredOrder.filter {
            when (it) {
                WifiConnectorKind.LocalHotspot -> !skipLocalHotspot && caps.localHotspot
                WifiConnectorKind.Station -> caps.station
                WifiConnectorKind.P2p -> caps.p2p
            }
        }
    }

    /**
     * Creates a new connector instance on every call, so each attempt gets its own.
     */
    internal fun createConnector(kind: WifiConnectorKind): AbMateWifiConnector {
        return when (kind) {
            WifiConnectorKind.LocalHotspot -> AbMateWifiLocalHotspotConnector(connector)
            WifiConnectorKind.Station -> AbMateWifiStationConnector(connector)
            WifiConnectorKind.P2p -> AbMateWifiP2pConnector(connector)
        }
    }

    internal fun getAbMateWifiConnector(session: WifiTransferSession): AbMateWifiConnector {
        val sequence = buildConnectorSequence(
            caps = session.capabilities,
            skipLocalHotspot = session.skipLocalHotspot.get(),
            mode = session.mode
        )
        // Thrown from inside Observable.create, this reaches subscribers as an onError, and
        // withRetry rethrows it without retrying.
        if (sequence.isEmpty()) {
            throw WKUnsupportedException()
        }
        // The kind rotates by connectorCount modulo the sequence size. Example: [P2p, Station]
        // with a count of 3 gives index 1, Station.
        val selected = sequence[session.connectorCount.get() % sequence.size]
        Timber.tag(TAG).i("create connector:%s", selected)
        return createConnector(selected)
    }

    /**
     * Returns the session with the Observable so that the retry wrapper can change the same
     * counters the next subscription reads.
     */
    internal fun <T> executeOverWifi(
        mode: AbMateWifiConnector.Mode = AbMateWifiConnector.Mode.PullFile,
        action: (AbMateWifiConnector.Connection) -> Observable<T>,
    ): WifiExecution<T> {
        // Created once per call and shared by every resubscription of the returned Observable.
        val session = WifiTransferSession(resolveWifiCapabilities(), mode)
        val observable = Observable.create<T> { emitter ->
            if (emitter.isDisposed) return@create
            if (!compat.isSupport) {
                emitter.tryOnError(WKUnsupportedException())
                return@create
            }
            // Chosen anew on each subscription from the session's current skip flag and connector
            // count.
            val connector = getAbMateWifiConnector(session)
            // Counts subscriptions for the log line only.
            val count = session.attemptCount.getAndIncrement()
            Timber.tag(TAG)
                .i("attempt %d, connectorCount %d, wifiConnector: %s", count, session.connectorCount.get(), connector::class.java.simpleName)
            val wifiDisposable = CompositeDisposable()
            // Disposing the subscriber disposes both the connection-setup subscription and the
            // action subscription added below.
            emitter.setDisposable(wifiDisposable)
            wifiDisposable.add(
                connector.establishConnection(mode)
                    .subscribe(
                        { connection ->
                            if (emitter.isDisposed) return@subscribe
                            // The action starts only after the link is established, and it runs on
                            // the same connection object.
                            wifiDisposable.add(action.invoke(connection).subscribe({ v ->
                                if (!emitter.isDisposed) emitter.onNext(v)
                            }, { e ->
                                emitter.tryOnError(e)
                            }, {
                                // When the action completes, the whole stream completes.
                                emitter.onComplete()
                            }))
                        },
                        { e ->
                            emitter.tryOnError(e)
                        },
                    )
            )
        }
        return WifiExecution(
            observable = observable,
            session = session,
        )
    }

    internal fun <T> Observable<T>.withDisconnect(): Observable<T> {
        // startWithItem checks the current state first, so a connector that is already
        // disconnected trips at once.
        val disconnect = connector.observeConnectorState()
            .startWithItem(connector.connectorState)
            .filter { state -> state == ConnectorState.DISCONNECTED }
            .take(1)
            .doOnNext {
                Timber.tag(TAG).i("connector state: %s", it)
            }
            .flatMap {
                // takeUntil passes this error downstream, so a drop surfaces as ERROR_DISCONNECT
                // rather than a silent completion.
                Observable.error<T>(WKOperationException(WKOperationException.ERROR_DISCONNECT))
            }
        return takeUntil(disconnect)
    }

    internal fun isSuggestDisableWifi(error: Throwable): Boolean {
        // True only when the error is a WKOperationException whose direct cause is a
        // LocalHotspotException with suggestDisableWifi set.
        val wkException = error as? WKOperationException
        val localHotspotException = wkException?.cause as? LocalHotspotConnector.LocalHotspotException
        return localHotspotException?.suggestDisableWifi == true
    }

    internal fun isErrorBusy(error: Throwable): Boolean {
        // Walks the whole cause chain looking for a WKFileTransferException with code 10.
        var current: Throwable? = error
        while (current != null) {
            if (current is WKFileTransferException) {
                if (current.errorCode == 10) {
                    return true
                }
            }
            current = current.cause
        }
        return false
    }

    internal fun <T> Observable<T>.withRetry(session: WifiTransferSession): Observable<T> {
        // Errors are paired with counts 1 to 4, so three retries run, after 4, 8 and 12 seconds,
        // and the fourth error is thrown.
        return retryWhen {
            it.zipWith(Observable.range(1, MAX_RETRY_COUNT + 1)) { error, count ->
                Timber.tag(TAG).e(error)
                // Checked before the busy test, so the busy branch is reached only when a busy
                // exception is nested as the cause of another error type.
                if (error is WKUnsupportedException ||
                    error is WKFileTransferException
                ) {
                    throw  error
                }
                val disconnected =
                    error is WKOperationException && (
                            error.errorCode == WKOperationException.ERROR_DISCONNECT
                            )
                // A busy error retries on the same connector kind and leaves the conflict counter
                // and connector count unchanged.
                if (isErrorBusy(error)) {
                    if (count >= MAX_RETRY_COUNT + 1) {
                        throw error
                    }
                    Timber.tag(TAG).i("resource busy, retry making connection.")
                } else {
                    // Counts consecutive hotspot errors that suggest disabling Wi-Fi; any other
                    // error resets the counter to 0.
                    session.consecutiveWifiConflictCount =
                        if (isSuggestDisableWifi(error)) {
                            session.consecutiveWifiConflictCount + 1
                        } else {
                            0
                        }
                    // On the second consecutive conflict (threshold 2) that is not a disconnect,
                    // hotspot is dropped once. The counter gets an extra step here on top of the
                    // normal one below, so it advances by two on that retry.
                    if (!disconnected && session.consecutiveWifiConflictCount >= LOCAL_HOTSPOT_WIFI_ERROR_THRESHOLD && session.skipLocalHotspot.compareAndSet(
                            false,
                            true
                        )
                    ) {
                        session.connectorCount.getAndIncrement()
                    }

                    // Moves on to the next kind in the rotation, unless hotspot is skipped and no
                    // station or P2P path exists.
                    if (!session.skipLocalHotspot.get() || session.capabilities.hasAlternativeToLocalHotspot()) {
                        session.connectorCount.getAndIncrement()
                    }
                    // With hotspot skipped and nothing else available, no connector remains to
                    // try, so the error ends the stream.
                    if (session.skipLocalHotspot.get() &&
                        !session.capabilities.hasAlternativeToLocalHotspot()
                    ) {
                        throw error
                    }
                    if (count >= MAX_RETRY_COUNT + 1) {
                        throw error
                    }
                    Timber.tag(TAG).i("retry making connection after %d seconds", RETRY_BASE_DELAY_SECONDS * count)
                }
                // This value becomes the timer delay in seconds: count × 4.
                count * RETRY_BASE_DELAY_SECONDS
            }.flatMap { i ->
                Observable.timer(i, TimeUnit.SECONDS)
            }
        }
    }

    internal fun <T> Observable<T>.withDisconnectAndRetry(session: WifiTransferSession): Observable<T> {
        // The disconnect check is inside the retry wrapper, so a connector drop is handled as a
        // retryable error.
        return this.withDisconnect()
            .withRetry(session)
    }

    /**
     * Built by resolveWifiCapabilities from the device flags and the SDK level.
     */
    data class WifiCapabilities(
        val localHotspot: Boolean,
        val station: Boolean,
        val p2p: Boolean,
    ) {
        /**
         * Used by withRetry to decide whether dropping local hotspot still leaves a connector to
         * try.
         */
        fun hasAlternativeToLocalHotspot(): Boolean {
            return station || p2p
        }
    }

    data class WifiExecution<T>(
        val observable: Observable<T>,
        val session: WifiTransferSession,
    )

    /**
     * Order here is irrelevant; buildConnectorSequence defines the order of attempts.
     */
    enum class WifiConnectorKind {
        LocalHotspot, Station, P2p
    }

    /**
     * Mutable retry state for one transfer call. It is read on subscription by
     * getAbMateWifiConnector and changed only by withRetry.
     */
    class WifiTransferSession(
        val capabilities: WifiCapabilities,
        val mode: AbMateWifiConnector.Mode
    ) {
        val attemptCount = AtomicInteger(0)
        /**
         * Rotation index into the connector sequence; only withRetry advances it.
         */
        val connectorCount = AtomicInteger(0)
        /**
         * Set once and never cleared within a session.
         */
        val skipLocalHotspot = AtomicBoolean(false)
        var consecutiveWifiConflictCount = 0
    }

    /**
     * Emits an RTSP URL on port 554 for the connection's owner IP once the link is up.
     */
    override fun rtsp(quality: Int): Observable<String> {
        if (!compat.isSupportRtsp) {
            return Observable.error(WKUnsupportedException())
        }
        // The inner Observable never completes, so the stream stays open until it is disposed.
        val execution = executeOverWifi(AbMateWifiConnector.Mode.Rtsp(quality)) { connection ->
            Observable.create<String> { emitter ->
                emitter.onNext("rtsp://${connection.ownerIp}:554/live/0")
            }
        }
        // Only withRetry is applied here, not withDisconnect, so a drop of the main connector does
        // not end this stream.
        return execution.observable.doFinally {
            abMate.turnOffSubSystem()
                .onErrorComplete()
                .subscribe()
        }.withRetry(execution.session)
    }

    companion object {
        private const val TAG = "AbMate#File"
        /**
         * Used by withRetry: range(1, 4) gives at most three retries.
         */
        internal const val MAX_RETRY_COUNT = 3
        /**
         * Multiplied by the attempt count: 4, 8 and then 12 seconds.
         */
        internal const val RETRY_BASE_DELAY_SECONDS = 4L
        /**
         * The number of consecutive hotspot conflicts after which local hotspot is skipped.
         */
        internal const val LOCAL_HOTSPOT_WIFI_ERROR_THRESHOLD = 2

        /*visible for test*/
        internal var sdkInt: Int = Build.VERSION.SDK_INT
    }
}
