/*
 * Exposes the songs on a device reached over the realsil bbpro SDK as a file ability. Construction
 * sets up a per-device peripheral connection manager, registers a local playback client on it and
 * watches the connector state so cached data is dropped on reconnect or disconnect. Each public
 * operation first runs ensureConnected, which waits for a remote device and opens the manager
 * connection, then calls RtkOperations through the playback client. The song list and device info
 * are cached behind dirty flags: listing always refetches and refills the cache, while deletes and
 * uploads mark the list dirty so the next cached read goes back to the device.
 */
package com.pritezo.fitcloud.sdk.internal.ability.rtk

import android.bluetooth.BluetoothDevice
import com.realsil.sdk.audioconnect.localplayback.LocalPlaybackConfiguration
import com.realsil.sdk.audioconnect.localplayback.LocalPlaybackModelClient
import com.realsil.sdk.audioconnect.localplayback.entity.SongInfo
import com.realsil.sdk.bbpro.BeeProParams
import com.realsil.sdk.bbpro.BumblebeeCallback
import com.realsil.sdk.bbpro.MultiPeripheralConnectionManager
import com.realsil.sdk.bbpro.PeripheralConnectionManager
import com.realsil.sdk.bbpro.core.peripheral.ConnectionParameters
import com.pritezo.fitcloud.sdk.exception.FcDfuException
import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.ability.file.FileAbility
import com.pritezo.fitcloud.sdk.internal.ability.file.FileType2
import com.pritezo.fitcloud.sdk.model.file.FcDirSpace
import com.pritezo.fitcloud.sdk.model.file.FcFileInfo
import com.pritezo.fitcloud.sdk.model.file.FcFileTransferEvent
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

internal class RtkFileClient(val connector: FcConnectorImpl) : FileAbility {

    companion object {
        const val TAG = "Fc#RtkFileClient"

        /**
         * Returns a FileAbilityDelegate built on the connector, not an instance of this class.
         */
        fun createClient(connector: FcConnectorImpl): FileAbility {
            return FileAbilityDelegate(connector)
        }
    }

    private val connectionManager: PeripheralConnectionManager
    private val playbackClient: LocalPlaybackModelClient
    private val connectorSubscription: Disposable

    /**
     * Cached song list and device info, each reused only while its dirty flag is false; both flags
     * start true, so the first read of each always fetches.
     */
    private var songList: List<SongInfo>? = null
    private var infoData: RtkDeviceInfo? = null
    private var dirtyList = true
    private var dirtyInfo = true

    init {
        val context = connector.application

        RtkInitializer.initialize(context)

        //params
        val params = BeeProParams.Builder()
            .syncDataWhenConnected(true)
            .connectA2dp(true)
            .listenHfp(true)
            .uuid(UUID.fromString("6A24EEAB-4B65-4693-986B-3C26C352264F"))
            .transport(BluetoothDevice.TRANSPORT_BREDR)
            .build()

        //init
        connectionManager = MultiPeripheralConnectionManager
            .getInstance(context)
            .getPeripheralConnectionManager(connector.device?.address)
        // The manager is looked up by the connector's device address and configured with the
        // parameters above.
        connectionManager.initialize(params)

        //playback
        LocalPlaybackModelClient.initialize(context)
        playbackClient = LocalPlaybackModelClient.getInstance()
        // Registering the playback client on the manager lets the RtkOperations calls below run
        // over this connection.
        connectionManager.registerModel(playbackClient)

        //cache dir
        context.externalCacheDir?.let {
            // The cache path is set only when an external cache directory exists; otherwise the
            // configuration keeps whatever it already had.
            LocalPlaybackConfiguration.getInstance().setCacheDirPath(it.absolutePath)
        }

        // A disconnect with no device left on the inner connector also closes the manager, while
        // any new connection only invalidates the caches.
        connectorSubscription = connector.observerConnectorState().subscribe {
            if (it == ConnectorState.DISCONNECTED && connector.connector.device == null) {
                connectionManager.disconnect()
                clearCache()
            } else if (it == ConnectorState.CONNECTED) {
                clearCache()
            }
        }
    }

    /**
     * Nulls both caches and marks both dirty, so the next cached read of each fetches from the
     * device.
     */
    private fun clearCache() {
        songList = null
        infoData = null
        dirtyList = true
        dirtyInfo = true
    }

    /**
     * Fetch songs and update cache
     */
    private fun requestFiles(): Single<List<SongInfo>> {
        // The cache is written only on success, so a failed fetch leaves any earlier list and flag
        // as they were.
        return RtkOperations.listSongs(playbackClient)
            .doOnSuccess {
                songList = it
                dirtyList = false
            }
    }

    /**
     * Return the cached song list, or fetch it when missing or dirty
     */
    private fun fetchSongsCached(): Single<List<SongInfo>> {
        // With a cached list and dirtyList false the list is returned as-is; a null list or a
        // dirty flag falls through to a fresh fetch.
        songList?.let {
            if (!dirtyList) return Single.just(it)
        }
        return requestFiles()
    }

    /**
     * Same caching pattern as the song list, applied to the device info that uploads need.
     */
    private fun fetchCachedInfo(): Single<RtkDeviceInfo> {
        infoData?.let {
            if (!dirtyInfo) return Single.just(it)
        }
        return RtkOperations.fetchInfo(playbackClient)
            .doOnSuccess {
                infoData = it
                dirtyInfo = false
            }
    }

    /**
     * Starts with the current remote device and then follows updates, taking the first non-null
     * one within 30 seconds, then connects with a 60 second limit; this runs again on every public
     * call.
     */
    private fun ensureConnected(): Completable {
        return connector.builtinFeatures.observeDevice2()
            .startWithItem(Optional(connector.builtinFeatures.currentRemoteDevice()))
            .filter { it.value != null }
            .firstOrError()
            .timeout(30, TimeUnit.SECONDS)
            .flatMapCompletable {
                // The value is non-null here because of the filter above.
                connect(it.value!!).timeout(60, TimeUnit.SECONDS)
            }
    }

    private fun connect(device: BluetoothDevice): Completable {
        return Completable.create { emitter ->
            startConnect(device, emitter)
        }
    }

    /**
     * The callback is added before startConnect is called, so state changes reported during the
     * call reach the emitter.
     */
    private fun startConnect(device: BluetoothDevice, emitter: CompletableEmitter) {
        val managerCallback = object : BumblebeeCallback() {
            override fun onStateChanged(i: Int) {
                super.onStateChanged(i)
                Timber.tag(TAG).i("onStateChanged:%d", i)
                // Connection state codes reported by the manager
                when (i) {
                    // Any of these codes completes the connection, and 260 fails it; tryOnError
                    // ignores a second terminal signal.
                    513, 263, 264, 265 -> emitter.onComplete()
                    260 -> emitter.tryOnError(IllegalStateException())
                }
            }
        }
        connectionManager.addManagerCallback(managerCallback)
        // Removes the callback once the Completable is disposed or terminates, so callbacks do not
        // pile up across calls.
        emitter.setCancellable { connectionManager.removeManagerCallback(managerCallback) }

        val params = ConnectionParameters.Builder(device.address)
            .freshUuid(true)
            .uuid(UUID.fromString("6A24EEAB-4B65-4693-986B-3C26C352264F"))
            .transport(BluetoothDevice.TRANSPORT_AUTO)
            .build()

        val beeError = connectionManager.startConnect(params)
        Timber.tag(TAG).w("startConnect result beeError:%d", beeError)
        // A non-zero result from startConnect fails at once instead of waiting for the timeout.
        if (beeError != 0) {
            emitter.tryOnError(IllegalStateException())
        }
    }

    /**
     * Always calls requestFiles() rather than the cached read, and drops each name's last
     * character, so "Track1" is returned as "Track".
     */
    override fun requestFiles(category: FileType2): Single<List<String>> {
        RtkInitializer.configureLogging(TAG, true)
        return ensureConnected()
            .andThen(requestFiles())
            .map { songs ->
                songs.map { it.songName.dropLast(1) }
            }
    }

    /**
     * Built on requestFiles(category), so counting also connects and refetches the whole list.
     */
    override fun getFileCount(category: FileType2): Single<Int> {
        return requestFiles(category)
            .map {
                it.size
            }
    }

    override fun listFiles(category: FileType2): Single<List<FcFileInfo>> {
        return requestFiles(category)
            .map { fileList ->
                fileList.map {
                    // The size is not known from the song list and is given as -1.
                    FcFileInfo(it, -1)
                }
            }
    }

    override fun getDirSpace(category: FileType2): Single<FcDirSpace> {
        RtkInitializer.configureLogging(TAG, true)
        return ensureConnected()
            .andThen(RtkOperations.getDirSpace(playbackClient))
    }

    override fun clearFiles(category: FileType2): Completable {
        RtkInitializer.configureLogging(TAG, true)
        return ensureConnected()
            .andThen(Single.defer { fetchSongsCached() })
            .flatMapCompletable { songs ->
                Observable.fromIterable(songs.asReversed())
                    .concatMapCompletable { song ->
                        RtkOperations.deleteSong(playbackClient, song)
                    }
            }
            .doFinally {
                // Runs on success, error or disposal, since some songs may already be gone.
                dirtyList = true
            }
    }

    override fun addFile2(file: File, category: FileType2, fileName: String?): Observable<Int> {
        RtkInitializer.configureLogging(TAG, false)
        return ensureConnected()
            .andThen(
                RtkOperations.getDirSpace(playbackClient)
                    .doOnSuccess {
                        // Throwing inside doOnSuccess turns a file larger than the free space into
                        // an error before any transfer starts.
                        if (it.free < file.length()) throw FcDfuException.file(6)
                    }
                    .ignoreElement()
            )
            .andThen(Single.defer { fetchCachedInfo() })
            .flatMapObservable { info ->
                RtkOperations.sendFile(playbackClient, info, file)
            }
            .doOnComplete {
                // The list is marked dirty only after the whole transfer completes.
                dirtyList = true
            }
    }

    override fun deleteFile2(name: String, category: FileType2): Completable {
        RtkInitializer.configureLogging(TAG, true)
        return ensureConnected()
            .andThen(Single.defer { fetchSongsCached() })
            .flatMapCompletable { songs ->
                val song = songs.find { it.songName.dropLast(1) == name }
                    ?: throw FcDfuException.file(3)
                RtkOperations.deleteSong(playbackClient, song)
            }
            .doOnComplete {
                dirtyList = true
            }
    }

    override fun sendFile(category: FileType2, saveDir: File): Observable<FcFileTransferEvent> {
        // Copying files from the device is not supported here and always errors.
        return Observable.error(FcUnSupportFeatureException())
    }

    override fun release() {
        // Clears the caches, stops watching connector state, then closes the manager connection.
        clearCache()
        connectorSubscription.dispose()
        connectionManager.disconnect()
    }
}
