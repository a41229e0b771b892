/*
 * Sends files to the connected device and pulls files from it, allowing one transfer at a time.
 * transferFile and syncFile set the shared sending or downloading flag under the instance lock
 * when subscribed, and clear it when the stream ends or is disposed; a call made while either flag
 * is set fails with error code 10. A send first downloads http(s) URIs to local storage, then
 * UriSendFunction chooses the TP process over BLE for GUI_579X devices and the protocol process
 * otherwise, retries disconnect errors and asks for a reconnect at the end. Separately, an init
 * subscription answers device file packets with fixed result codes while no download runs, and
 * companion helpers compute size/CRC and normalize device paths.
 */
package com.pritezo.wearkit.prototb.internal.ability.ota

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.core.content.ContextCompat
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.exception.WKUnsupportedException
import com.pritezo.wearkit.apis.exception.mapFileDownloadException
import com.pritezo.wearkit.base.connector.BaseConnector
import com.pritezo.wearkit.base.connector.BleBaseConnection
import com.pritezo.wearkit.base.download.FileDownloader
import com.pritezo.wearkit.base.download.ProgressResult
import com.pritezo.wearkit.base.mapError
import com.pritezo.wearkit.base.ota.OtaException
import com.pritezo.wearkit.base.ota.process.OtaSendProcess
import com.pritezo.wearkit.base.ota.process.TpOtaSendProcess
import com.pritezo.wearkit.base.rx.ObservableRetryDelay
import com.pritezo.wearkit.base.utils.FileUtil
import com.pritezo.wearkit.base.utils.fileNameMaxBytes
import com.pritezo.wearkit.base.utils.substringMaxBytes
import com.pritezo.wearkit.prototb.apis.PbSDK
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.ability.file.FileCommands
import com.pritezo.wearkit.prototb.internal.constant.Channel2
import com.pritezo.wearkit.prototb.internal.constant.DevicePlatform
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._BatteryInfo
import com.pritezo.wearkit.prototb.internal.pb._CommonResponse
import com.pritezo.wearkit.prototb.internal.pb._FileDataResponse
import com.pritezo.wearkit.prototb.internal.pb._FileHeadResponse
import com.pritezo.wearkit.prototb.internal.requestPacket
import com.pritezo.wearkit.prototb.internal.sendPacketOperation
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.zip.CRC32

internal class OtaFileTransfer(
    connector: PbConnector
) {

    private val connector: PbConnector = connector

    /**
     * Guarded by the instance lock together with downloading; checking both flags makes sending
     * and syncing mutually exclusive.
     */
    private var sending = false
    private var downloading = false

    /**
     * Disposed only by close(), so the automatic replies continue until then.
     */
    private lateinit var protocolSubscription: Disposable

    init {
        // Answer file transfer packets from the device while no file sync is running
        protocolSubscription = connector.packetObservable
            .filter { it.cmd == Command.FILE && it.key.toInt() in 37..40 }
            .subscribe {
                synchronized(this@OtaFileTransfer) {
                    // While a sync owns the flag, these packets get no reply from this handler.
                    if (downloading){
                        return@subscribe
                    }
                    // A head packet is answered with result 2, a data packet with result 3, and
                    // keys 39 and 40 with a common response carrying result 1; the reply reuses
                    // the request's command and key.
                    val byteArray =
                            when (it.key) {
                                Command.FILE_HEAD -> _FileHeadResponse.newBuilder().setResult(2)
                                Command.FILE_DATA -> _FileDataResponse.newBuilder().setResult(3)
                                else -> _CommonResponse.newBuilder().setResult(1)
                            }.build().toByteArray()

                    val packet = ProtocolPacket(
                            Command.FILE,
                            it.key,
                            byteArray
                    )

                    // onErrorComplete drops a failed reply, so no error reaches this
                    // fire-and-forget subscription.
                    connector.sendPacketOperation(packet)
                            .onErrorComplete()
                            .subscribe()

                }
            }
    }

    /**
     * Runs when a sync is disposed; releaseDownloadingOnEnd clears the same flag when the sync
     * completes or errors.
     */
    private fun releaseDownloading(){
        synchronized(this){
            downloading = false
        }
    }

    private fun releaseDownloadingOnEnd(){
        synchronized(this){
            downloading = false
        }
    }

    /**
     * Runs when a send completes or errors; releaseSendingOnDispose covers cancellation.
     */
    private fun releaseSending(){
        synchronized(this){
            sending = false
        }
    }

    private fun releaseSendingOnDispose(){
        synchronized(this){
            sending = false
        }
    }

    /**
     * Requests battery info with packet (3, 9) and fails with code 5 when the level is at or below
     * PbSDK.ALLOW_OTA_BATTERY; a disconnect while asking becomes code 9 and any other failure code
     * 0.
     */
    private fun checkBattery(): Completable {
        // Battery info request
        return connector.requestPacket(ProtocolPacket(3, 9))
            .mapError {
                if (it is BleDisconnectedException) {
                    WKFileTransferException(9)
                } else {
                    WKFileTransferException(0, cause = it)
                }
            }
            .flatMapCompletable {
                val batteryInfo = _BatteryInfo.parseFrom(it.data)
                if (batteryInfo.level <= PbSDK.ALLOW_OTA_BATTERY) {
                    Completable.error(WKFileTransferException(5))
                } else {
                    Completable.complete()
                }
            }
    }

    /**
     * Types with no directory name skip the check. Otherwise the device's free space in that
     * directory is compared with the file length, read on the io scheduler because measuring a Uri
     * may hit storage.
     */
    private fun checkSpace(type: OtaSendProcess.Type, uri: Uri): Completable {
        val dirName = PbOtaSendProcess.OtaTypeMapper.toDirName(type) ?: return Completable.complete()
        return FileCommands.getDirSpace(connector, dirName)
                .observeOn(Schedulers.io())
                .flatMapCompletable {
                    // The fast length lookup is tried first, and the slow one only when it returns
                    // -1.
                    val length = FileUtil.getUriLengthBytesFast(connector.application, uri).let {
                        if (it != -1L) return@let it
                        FileUtil.getUriLengthBytesSlow(connector.application, uri)
                    }
                    // A length still unknown after both lookups is reported as code 3.
                    if (length == -1L) {
                        return@flatMapCompletable Completable.error(WKFileTransferException(3))
                    }
                    // For example, 500 free against a 600-byte file fails with code 2; equal
                    // values pass.
                    if (it.free < length) {
                        return@flatMapCompletable Completable.error(
                                WKFileTransferException(
                                        2
                                )
                        )
                    }
                    return@flatMapCompletable Completable.complete()
                }
    }

    /**
     * Throws code 1 synchronously when there is no adapter or it is off; sendFile calls this
     * inside defer, so subscribers receive it as an error.
     */
    private fun prepareSource(uri: Uri, type: OtaSendProcess.Type, displayName: String?, otaVersion: Int?): Observable<Int> {
        //check adapter
        val bluetoothHelper = connector.bluetoothHelper
        if (!bluetoothHelper.hasAdapter()
                || !bluetoothHelper.isAdapterEnabled()
        ) {
            throw WKFileTransferException(1)
        }

        // Remote URIs are downloaded into the app's external Downloads directory and the finished
        // file is passed on as a file Uri.
        val syncSource: Single<Uri> = if (uri.scheme == "http" || uri.scheme == "https") {
            FileDownloader.newInstance(
                    connector.application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!,
                    30000
            ).download(
                    uri.toString(),
                    null,
                    true
            ).mapError { it.mapFileDownloadException() }
                    .filter { it.progress == 100 }
                    .singleOrError()
                    .map { Uri.fromFile(it.result) }
        } else {
            // Any other scheme, such as content or file, is sent as given.
            Single.just(uri)
        }

        return syncSource
                .subscribeOn(Schedulers.io())
                .flatMapObservable(UriSendFunction(this, type, displayName, otaVersion))
    }

    /**
     * This path checks only the battery, with no free-space check; a null display name becomes an
     * empty string.
     */
    private fun sendWithTpOta(uri: Uri, type: OtaSendProcess.Type, displayName: String?, otaVersion: Int?): Observable<Int> {
        @Suppress("UNCHECKED_CAST")
        val process = TpOtaSendProcess(
                connector.application,
                connector.connector as BaseConnector<out BleBaseConnection>
        )
        return checkBattery().andThen(process.send(type, uri, displayName.orEmpty(), otaVersion))
    }

    /**
     * Steps run strictly in order, so nothing is sent unless both the battery and space checks
     * complete.
     */
    private fun sendWithProtocol(uri: Uri, type: OtaSendProcess.Type, displayName: String?, otaVersion: Int?): Observable<Int> {
        val process = PbOtaSendProcess(connector)
        return checkBattery()
                .andThen(checkSpace(type, uri))
                .andThen(process.send(type, uri, displayName.orEmpty(), otaVersion))
    }

    /**
     * defer moves the busy check to subscription time, so each subscriber claims the flag
     * separately and a busy state arrives as an onError of code 10.
     */
    fun transferFile(uri: Uri, type: OtaSendProcess.Type, displayName: String? = null, otaVersion: Int? = null):Observable<Int> {
        return Observable.defer {
            synchronized(this){
                if (sending || downloading) throw WKFileTransferException(10)
                sending = true
            }
            // Both hooks are needed: doOnTerminate covers completion and error, doOnDispose covers
            // cancellation, and each clears the sending flag.
            sendFile(uri, type, displayName, otaVersion)
                    .doOnTerminate { releaseSending() }
                    .doOnDispose { releaseSendingOnDispose() }
        }
    }

    /**
     * The defer turns the adapter exception thrown by prepareSource into an error signal rather
     * than a throw at call time.
     */
    private fun sendFile(uri: Uri, type: OtaSendProcess.Type, displayName: String? = null, otaVersion: Int? = null):Observable<Int> {
        return Observable.defer {
            prepareSource(uri, type, displayName, otaVersion)
        }
    }

    /**
     * Must run inside syncFile's defer so a busy error (code 10) becomes an onError rather than a
     * throw to the caller.
     */
    private fun syncFileDeferred(path: String): Observable<ProgressResult<File>> {
                synchronized(this){
                    if (sending || downloading) throw WKFileTransferException(10)
                    downloading = true
                }
                return downloadFile(path)
                        .doOnTerminate { releaseDownloadingOnEnd() }
                        .doOnDispose { releaseDownloading() }
    }

    fun syncFile(path: String): Observable<ProgressResult<File>> {
        return Observable.defer {
                syncFileDeferred(path)
        }
    }

    /**
     * True only for GUI_579X, which routes sends through the TP process.
     */
    private fun isSupportedDevice() =
        DevicePlatform.fromDeviceInfo(connector.deviceInfoManager.deviceInfo) == DevicePlatform.GUI_579X

    /**
     * Saves into the first external cache directory; if there is none and it cannot be created,
     * the sync fails with code 3.
     */
    private fun downloadFile(path: String): Observable<ProgressResult<File>> {
        return Observable.defer {
            val dir = ContextCompat.getExternalCacheDirs(connector.application).firstOrNull()
            if (dir == null || !dir.exists() && !dir.mkdirs()) {
                throw WKFileTransferException(3)
            }
            // Only the last path segment names the local file, so "dir/sub/a.bin" is saved as
            // "a.bin".
            val file = File(dir, path.substringAfterLast("/"))
            // Errors that are not already transfer errors are wrapped as code 0 before retryWhen,
            // so isDisconnectError sees the mapped codes.
            OtaReceiver(connector, path, file).execute()
                .mapError { (it as? WKFileTransferException) ?: WKFileTransferException(0, cause = it) }
                .retryWhen(ObservableRetryDelay(3, 5000) {
                    isDisconnectError(it)
                })
        }
    }

    /**
     * Stops the automatic file replies; transfers already subscribed are not disposed here.
     */
    fun close() {
        protocolSubscription.dispose()
    }

    /**
     * FILE_HEAD and FILE_DATA select the response type built in the init handler.
     */
    interface Command {
        companion object {
            const val FILE = 6.toByte()
            const val FILE_HEAD = 0x25.toByte()
            const val FILE_DATA = 0x26.toByte()
        }
    }

    /**
     * Keeps transfer and unsupported errors, and maps every other failure to a transfer error
     * code.
     */
    private fun Throwable.toTransferError(): Throwable {
        return when (this) {
            is WKFileTransferException, is WKUnsupportedException -> this
            is UnsupportedOperationException -> WKUnsupportedException(message, this)
            is BleDisconnectedException -> WKFileTransferException(9, cause = this)
            is OtaException -> {
                // OtaException codes 1 to 5 map to 3, 4, 5, 8 and 9, and any other code to 0; code
                // 5 becomes 9, the disconnect code, so those failures are retried.
                val reason = when (errorCode) {
                    1 -> 3
                    2 -> 4
                    3 -> 5
                    4 -> 8
                    5 -> 9
                    else -> 0
                }
                WKFileTransferException(reason, cause = this)
            }
            else -> WKFileTransferException(0, cause = this)
        }
    }

    /**
     * Called with the resolved Uri and builds the send, including its retry and reconnect
     * handling.
     */
    class UriSendFunction(
            private val outer: OtaFileTransfer,
            private val type: OtaSendProcess.Type,
            private val displayName: String?,
            private val otaVersion: Int?
    ) : Function<Uri, ObservableSource<Int>> {
        override fun apply(file: Uri): ObservableSource<Int> {
            // The defer is subscribed again on each retry, so the device platform and connection
            // are read afresh on every attempt.
            return Observable.defer<Int> {
                if (outer.isSupportedDevice()) {
                    val connection = outer.connector.connector.connection
                    // A missing connection becomes BleDisconnectedException, which maps to code 9
                    // and is retried; a connection that is not BLE becomes an unsupported error
                    // and is not retried.
                    if (connection == null) {
                        Observable.error(BleDisconnectedException())
                    } else (connection as? BleBaseConnection)
                            ?.let { outer.sendWithTpOta(file, type, displayName, otaVersion) }
                            ?: Observable.error(WKUnsupportedException("useTpOta require ble"))
                } else {
                    outer.sendWithProtocol(file, type, displayName, otaVersion)
                }
            }
                    .mapError { with(outer) { it.toTransferError() } }
                    .retryWhen(ObservableRetryDelay(3, 5000) { isDisconnectError(it) })
                    .doOnSubscribe { }
                    .doFinally {
                        // doFinally runs after completion, error or dispose, so a reconnect is
                        // asked for after every send.
                        outer.connector.connector.reconnect()
                    }
        }

        companion object {
            /**
             * Code 9 is the disconnect code produced by toTransferError and checkBattery.
             */
            fun isDisconnectError(throwable: Throwable): Boolean {
                return throwable is WKFileTransferException && throwable.errorCode == 9
            }
        }

    }

    /**
     * Holds the number of bytes read and the CRC32 value over those bytes.
     */
    class FileSizeCrc(val size: Long, val crc: Long)

    companion object {
        /**
         * Hashes from offset 0 up to maxLength bytes, or the whole file when maxLength is 0 or
         * less, then restores the file pointer. A CRC32 passed in is reset first, and any read
         * failure becomes code 3.
         */
        fun computeFileCrc(file: RandomAccessFile, maxLength: Int = 0, crc32: CRC32? = null): FileSizeCrc {
            crc32?.reset()
            try {
                val current = file.filePointer
                val crc = crc32 ?: CRC32()
                //Read bytes and compute CRC
                var size = 0L
                file.seek(0)
                val buffer = ByteArray(4096)
                var count: Int
                // For example, a 10000-byte file with maxLength 5000 reads 4096 bytes, trims the
                // next 4096-byte read to 904, and stops at size 5000.
                val length = if (maxLength > 0) maxLength.toLong() else file.length()
                while (true) {
                    count = file.read(buffer)
                    if (count == -1) break
                    // Trims the final chunk so the CRC never covers bytes past the limit.
                    if (count + size > length) {
                        count = (length - size).toInt()
                    }
                    if (count <= 0) break
                    crc.update(buffer, 0, count)
                    size += count
                    if (size >= length) {
                        break
                    }
                }
                file.seek(current)
                return FileSizeCrc(
                        if (maxLength > 0) minOf(size, length) else size,
                        crc.value
                )
            } catch (ex: Exception) {
                throw WKFileTransferException(
                        3,
                        "Read fail from RandomAccessFile",
                        ex
                )
            }
        }

        /**
         * Streams the Uri through the content resolver with the same capped loop as computeFileCrc
         * and closes the stream in finally. When it cannot be opened, the code-3 error thrown
         * inside the try is caught and rethrown as a "Read fail" error.
         */
        fun computeUriCrc(context: Context, uri: Uri, maxLength: Int = 0, crc32: CRC32? = null): FileSizeCrc {
            crc32?.reset()
            var stream: InputStream? = null
            try {
                stream = context.contentResolver.openInputStream(uri)
                if (stream == null) throw WKFileTransferException(
                        3,
                        "Open file: $uri"
                )
                val crc = crc32 ?: CRC32()
                //Read bytes and compute CRC
                var size = 0L
                val buffer = ByteArray(4096)
                var count: Int
                // Long.MAX_VALUE means no cap, so the loop ends only at end of stream.
                val length = if (maxLength > 0) maxLength.toLong() else Long.MAX_VALUE
                while (true) {
                    count = stream.read(buffer)
                    if (count == -1) break
                    if (count + size > length) {
                        count = (length - size).toInt()
                    }
                    if (count <= 0) break
                    crc.update(buffer, 0, count)
                    size += count
                    if (size >= length) {
                        break
                    }
                }
                return FileSizeCrc(
                        if (maxLength > 0) minOf(size, length) else size,
                        crc.value
                )
            } catch (ex: Exception) {
                throw WKFileTransferException(
                        3,
                        "Read fail: $uri",
                        ex
                )
            } finally {
                stream?.close()
            }
        }

        /**
         * Paths starting with "/" are returned unchanged. Other paths must start with a channel
         * name and "/" and may have one file segment, or one directory and one file; the directory
         * is cut to 31 bytes and the file name to 63.
         */
        fun normalizePath(path: String): String {
            //file path rules:
            //--only support main dir and child dir

            if (path.startsWith("/")) return path
            val root = Channel2.getAllChannels()
            val rootArray = root.map { "$it/" }
            // The first channel whose name plus "/" prefixes the path is taken as the root; if
            // none matches, the error lists all channels.
            val pathRoot = rootArray.firstOrNull {
                path.startsWith(it)
            } ?: throw WKFileTransferException(
                    0,
                    "path:$path root error: ${root.joinToString(", ")}"
            )
            val remainingPath = path.substring(pathRoot.length)
            // Empty segments are dropped, so "C/dir//a.bin" becomes dir and a.bin, and gives
            // "C/dir/a.bin".
            val pathArray = remainingPath.split("/").filter { it.isNotEmpty() }
            val newPathArray = ArrayList<String>()
            // Zero segments, as in "C/", or more than two segments reach the else branch and fail
            // with code 0.
            when (pathArray.size) {
                1 -> {
                    newPathArray.add(pathArray[0].fileNameMaxBytes(63))
                }
                2 -> {
                    newPathArray.add(pathArray[0].substringMaxBytes(31)!!)
                    newPathArray.add(pathArray[1].fileNameMaxBytes(63))
                }
                else -> {
                    throw WKFileTransferException(
                            0,
                            "path:$path nested error"
                    )
                }
            }
            return pathRoot + newPathArray.joinToString("/")
        }

        /**
         * Used by downloadFile's retry; it applies the same code-9 test as
         * UriSendFunction.isDisconnectError.
         */
        private fun isDisconnectError(throwable: Throwable): Boolean {
            return throwable is WKFileTransferException && throwable.errorCode == 9
        }
    }
}
