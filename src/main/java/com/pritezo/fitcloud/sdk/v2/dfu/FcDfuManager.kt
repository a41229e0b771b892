package com.pritezo.fitcloud.sdk.v2.dfu

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.net.Uri
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.fitcloud.sdk.exception.FcDfuException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.ota.OtaDfuProcess
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.download.ProgressResult
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject
import timber.log.Timber
import java.io.File
import java.io.IOException

/** Moves a file to the watch by its OTA channel: firmware, dials, games, GPS data, music. */
interface DfuProcess {
    fun upgrade(file: File, device: BluetoothDevice, force: Boolean): Observable<ProgressResult<Boolean>>

    fun release()
}

/** Moves a file to the watch by the OTA service of the watches that have their own (feature 534). */
interface NoTransportDfuProcessor {
    fun execute(file: File, device: BluetoothDevice, isText: Boolean): Observable<ProgressResult<Boolean>>

    fun release()
}

/**
 * Sends one file to the watch and reports how far it got. The file is copied from its uri into
 * [logCacheDir] (the cache when none) first; the watch is marked as upgrading while it runs
 * ([isDfu]).
 */
class FcDfuManager(
    private val application: Application,
    private val bluetoothHelper: BluetoothHelper,
    private val connector: FcConnectorImpl,
    private val isDfu: Boolean,
    private val logCacheDir: File?,
) {

    enum class DfuType(val fileType: Int) {
        FIRMWARE(1), DIAL(5), GAME(7), SPORT(9), GPS(17), MUSIC(22), FILE(0),
    }

    enum class DfuState {
        NONE, CLEARING_CACHE, PREPARING, DFU_ING, DFU_SUCCESS, DFU_FAILED,
    }

    /** The states under their shorter name. */
    object State {
        @JvmField
        val CLEARING_CACHE = DfuState.CLEARING_CACHE
    }

    data class StateProgress(val state: DfuState, val progress: Int)

    private val stateSubject: Subject<StateProgress> = BehaviorSubject.create<StateProgress>().toSerialized()
    private var otaProcess: DfuProcess? = null
    private var noTransportProcessor: NoTransportDfuProcessor? = null

    fun observerStateProgress(): Observable<StateProgress> = stateSubject

    /** Sends the file at [uri] as [type]; a non-zero [option] forces the upgrade. */
    fun start(type: DfuType, uri: Uri, option: Byte): Completable {
        return Completable.defer {
            val device = connector.getDevice() ?: throw BleDisconnectedException()
            stateSubject.onNext(StateProgress(DfuState.PREPARING, 0))
            val file = copyToCache(uri, type)
            val progress = if (connector.featureConfig.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.PRITEZO_OTA)) {
                (noTransportProcessor ?: PriteZoDfuProcessor(application, connector).also { noTransportProcessor = it })
                    .execute(file, device, false)
            } else {
                (otaProcess ?: OtaDfuProcess(application, connector).also { otaProcess = it })
                    .upgrade(file, device, option.toInt() != 0)
            }
            progress
                .doOnSubscribe { if (isDfu) connector.setOtaIng(true) }
                .doOnNext { stateSubject.onNext(StateProgress(DfuState.DFU_ING, it.progress)) }
                .ignoreElements()
                .doOnComplete { stateSubject.onNext(StateProgress(DfuState.DFU_SUCCESS, 100)) }
                .doOnError { stateSubject.onNext(StateProgress(DfuState.DFU_FAILED, 0)) }
                .doFinally {
                    if (isDfu) connector.setOtaIng(false)
                    file.delete()
                }
        }
    }

    private fun copyToCache(uri: Uri, type: DfuType): File {
        val dir = logCacheDir ?: application.cacheDir
        dir.mkdirs()
        val file = File(dir, "dfu_${type.name.lowercase()}_${System.currentTimeMillis()}.bin")
        try {
            val input = application.contentResolver.openInputStream(uri) ?: throw FcDfuException.file(1)
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
        } catch (e: IOException) {
            Timber.w(e)
            throw FcDfuException.file(4)
        }
        return file
    }

    fun release() {
        otaProcess?.release()
        otaProcess = null
        noTransportProcessor?.release()
        noTransportProcessor = null
        stateSubject.onComplete()
    }
}
