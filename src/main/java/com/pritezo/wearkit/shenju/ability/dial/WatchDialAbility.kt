/*
 * Drives watch faces on the device through the SDK's dial app and file transfer services. Listing
 * reads the SDK's dial list and tags each dial as built-in, custom or normal, and change tracking
 * re-reads that list whenever the current dial changes. Installing checks the dial file's length
 * header, extracts its thumbnail to a sibling .jpg, sends the cover and then the dial, and reports
 * dial progress. Select and uninstall turn a false SDK result into WKOperationException.
 */
package com.pritezo.wearkit.shenju.ability.dial

import com.base.sdk.entity.apps.WmDial
import com.base.sdk.entity.common.WmDeviceStorageInfo
import com.base.sdk.entity.common.WmStorageType
import com.base.sdk.port.FileType
import com.dornerex.sdk.SJUniWatch
import com.dornerex.sdk.utils.FileIOUtils
import com.pritezo.wearkit.apis.ability.dial.WKDialAbility
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.apis.model.dial.WKDialInfo
import com.pritezo.wearkit.apis.model.dial.WKDialSpace
import com.pritezo.wearkit.apis.model.dial.WKDialType
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class WatchDialAbility(rawSDK: SJUniWatch) : WKDialAbility {

    private val sdk = rawSDK

    override val compat: WKDialAbility.Compat = DialCompat()

    override fun requestSpaces(): Single<List<WKDialSpace>> {
        return sdk.getDeviceStorageInfo(WmStorageType.DIAL_STORAGE)
            .map { StorageToSpacesMapper.toSpaces(it) }
    }

    override fun observeDialsChange(): Observable<List<WKDialInfo>> {
        // Each current-dial emission starts a fresh full list read. retry() resubscribes on any
        // error without limit, so errors never reach the subscriber.
        return sdk.wmApps.appDial.observerCurrentDial()
            .flatMapSingle { requestDials() }
            .retry()
    }

    override fun requestDials(): Single<List<WKDialInfo>> {
        // Only the first list the SDK emits is used. If the stream completes without one, the
        // Single fails with NoSuchElementException.
        return sdk.wmApps.appDial.dialList
            .map { list -> list.map { dial -> WKDialInfo(dial.id, dial.toDialType(), dial.curr) } }
            .firstOrError()
    }

    override fun install(id: String, file: File, size: Int?): Observable<Int> {
        if (!file.exists()) return Observable.error(FileNotFoundException())

        //check size
        val checkSize = FileInputStream(file).use { inputStream ->
            val buffer = ByteArray(4)
            // The first four bytes, read little-endian, must equal the file length. A 4096-byte
            // file must begin 00 10 00 00, or the install fails with IOException.
            inputStream.read(buffer)
            val byteBuffer = ByteBuffer.wrap(buffer)
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
            byteBuffer.getInt()
        }
        if (checkSize != file.length().toInt()) {
            return Observable.error(IOException())
        }

        //cover
        val coverFile = File(file.parentFile, "${file.name}.jpg")
        val cover = sdk.wmApps.appDial.parseDialThumpJpg(file.path)
        if (cover != null) {
            FileIOUtils.writeFileFromBytesByChannel(coverFile.path, cover, true)
        }
        // A null thumbnail writes nothing, so this fails unless a cover file is already present.
        if (!coverFile.exists()) {
            return Observable.error(FileNotFoundException())
        }

        // cover
        val transferCover = Observable.defer {
            // Deferring means no transfer starts until subscription. The cover is sent first, with
            // the dial's byte length as an extra argument, and its emissions are dropped so only
            // dial progress is reported.
            sdk.wmTransferFile.startTransfer(
                FileType.DIAL_COVER,
                listOf(coverFile),
                file.length().toInt()
            )
        }.ignoreElements()

        // dial
        val transferDial = Observable.defer {
            sdk.wmTransferFile.startTransfer(
                FileType.DIAL,
                listOf(file)
            )
        }

        // doFinally deletes the temporary cover after completion, error or disposal.
        return transferCover
            .andThen(transferDial)
            .map { it.progress }
            .doFinally { coverFile.delete() }
    }

    override fun select(id: String): Completable {
        // A false result fails with WKOperationException, and any error is passed on.
        return sdk.wmApps.appDial.setDial(WmDial(id, 1, false))
            .map { success -> if (!success) throw WKOperationException() }
            .ignoreElement()
    }


    override fun uninstall(id: String): Completable {
        return sdk.wmApps.appDial.deleteDial(WmDial(id, 1, false))
            .map { success -> if (!success) throw WKOperationException() }
            .ignoreElement()
    }

    override fun uninstall(id: String, maxNumber: Int): Completable {
        return sdk.wmApps.appDial.deleteDial(WmDial(id, 1, false))
            .map { success -> if (!success) throw WKOperationException() }
            .ignoreElement()
    }

    private class DialCompat : WKDialAbility.Compat {
        override val isSupport: Boolean get() = true
        override val dialMaxNumber: Int get() = 30
        override fun isSupportUninstall(type: WKDialType) = type != WKDialType.BUILT_IN
    }

    private object StorageToSpacesMapper {
        fun toSpaces(info: WmDeviceStorageInfo): List<WKDialSpace> = listOf(
            WKDialSpace(info.memory, null)
        )
    }

    private fun WmDial.toDialType(): WKDialType {
        return when {
            // Status 1 is checked before the id pattern, so a built-in dial stays BUILT_IN and
            // compat reports it as not uninstallable even if its id matches.
            status == 1 -> WKDialType.BUILT_IN
            id.startsWith("1234") && id.endsWith("fedc") -> WKDialType.CUSTOM
            else -> WKDialType.NORMAL
        }
    }

}
