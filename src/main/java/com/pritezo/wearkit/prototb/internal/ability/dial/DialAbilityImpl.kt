/*
 * Lists, selects, uninstalls and installs watch dials by sending protocol packets and file
 * transfers through PbConnector. The device platform picks one of two install routes. GUI_579X
 * devices get the raw file pushed by OTA into a chosen slot. Other devices get a tar, built from
 * the input tar or zip, which must carry a positive config Id and a matching platform before it is
 * transferred. Each mutating call sets ignoreChange and lastOperationTime when it completes, and
 * observeDialsChange reads both to drop the change notification that the local operation causes
 * before it re-requests the list.
 */
package com.pritezo.wearkit.prototb.internal.ability.dial

import android.net.Uri
import androidx.core.content.ContextCompat
import com.pritezo.wearkit.apis.ability.dial.WKDialAbility
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.model.dial.WKDialInfo
import com.pritezo.wearkit.apis.model.dial.WKDialSpace
import com.pritezo.wearkit.apis.model.dial.WKDialType
import com.pritezo.wearkit.apis.util.dial.FcDialHelper
import com.pritezo.wearkit.base.ota.process.OtaSendProcess
import com.pritezo.wearkit.base.utils.ZipUtil
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.constant.DevicePlatform
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._DialId
import com.pritezo.wearkit.prototb.internal.pb._DialList
import com.pritezo.wearkit.prototb.internal.pb._SomeDataChange
import com.pritezo.wearkit.prototb.internal.requestPacket
import com.pritezo.wearkit.prototb.internal.sendPacketWithTimeout
import com.pritezo.wearkit.prototb.internal.ability.file.FileCommands
import com.pritezo.wearkit.prototb.util.TarUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit

internal class DialAbilityImpl(
    private val connector: PbConnector
) : WKDialAbility {

    override val compat = object : WKDialAbility.Compat {
        // Computed from device info on every read as the cloud dial limit plus the built-in limit,
        // for example 3 + 5 = 8.
        override val dialMaxNumber: Int get() {
            val deviceInfo = connector.configFeature.getDeviceInfo()
            return deviceInfo.limits.cloudDial + deviceInfo.limits.builtInDial
        }

        override val isSupport: Boolean get() {
            return PbDeviceAbility.isAbilityFlagSet(
                connector.configFeature.getDeviceInfo(),
                "connector.configFeature.getDeviceInfo().ability",
                17
            )
        }

        // Returns false only for built-in dials, so CUSTOM and NORMAL dials are reported as
        // uninstallable.
        override fun isSupportUninstall(type: WKDialType): Boolean {
            return type != WKDialType.BUILT_IN
        }
    }


    override fun observeDialsChange(): Observable<List<WKDialInfo>> {
        return connector.packetSubject
            .filter(DialCmdFilter)
            .map {
                // A notification within 500 ms of the last completed local operation, or the first
                // one after ignoreChange was set, maps to 0 and is later dropped by
                // StateTwoFilter. The flag is cleared here, so it suppresses a single
                // notification.
                if (ignoreChange || System.currentTimeMillis() - lastOperationTime < 500) {
                    ignoreChange = false
                    0
                } else {
                    try {
                        val somethingChanged = _SomeDataChange.parseFrom(it.data)
                        somethingChanged.type
                    } catch (e: Exception) {
                        // An unparseable payload maps to 0, so it is filtered out instead of
                        // failing the stream.
                        Timber.w(e)
                        0
                    }
                }
            }
            .filter(StateTwoFilter)
            .debounce(500, TimeUnit.MILLISECONDS)
            .switchMapSingle {
                // Once the 500 ms debounce has collapsed a burst of changes into one,
                // switchMapSingle drops any list request still in flight when a newer change
                // arrives, so subscribers get only the latest list.
                requestDials()
            }
    }

    /**
     * Sends command 2 with key 73 and maps each reply entry, in reply order, to a WKDialInfo
     * holding the numeric id as a string, the derived type and whether the dial is selected.
     */
    override fun requestDials(): Single<List<WKDialInfo>> {
        return connector.requestPacket(
            ProtocolPacket(
                2.toByte(),
                73.toByte()
            )
        ).map {
            val dialIdList = _DialList.parseFrom(it.data).itemsList
            ArrayList<WKDialInfo>(dialIdList.size).apply {
                for (dialId in dialIdList) {
                    val type = if (dialId.isBuiltin) {
                        WKDialType.BUILT_IN
                    } else {
                        // A non-built-in id is CUSTOM when it has the shape of a generated custom id, or when a
                        // GUI_579X device uses an id in FcDialHelper's reserved range. Any other
                        // id is NORMAL.
                        if (ProtoTbDialStyleAbility.isValidId(dialId.id)
                            || isGuiDevice() && FcDialHelper.isReservedCustomDialId(
                                dialId.id,
                                FcDialHelper.DialPlatform.GUI_579X
                            )
                        ) {
                            WKDialType.CUSTOM
                        } else {
                            WKDialType.NORMAL
                        }
                    }
                    add(WKDialInfo(dialId.id.toString(), type, dialId.isSelect))
                }
            }
        }
    }

    /**
     * A non-numeric dialId fails with IllegalArgumentException before any packet is sent.
     * Otherwise key 74 is sent with the id, and completion reaches the caller 500 ms after the
     * device acknowledges.
     */
    override fun select(dialId: String): Completable {
        return Single.create<Long> {
            val dialIdLong = dialId.toLongOrNull()
            if (dialIdLong == null) {
                it.tryOnError(IllegalArgumentException())
                return@create
            }
            it.onSuccess(dialIdLong)
        }
            .flatMapCompletable {
                connector.sendPacketWithTimeout(
                    ProtocolPacket(
                        2.toByte(),
                        74.toByte(),
                        _DialId.newBuilder().setId(it).build().toByteArray()
                    )
                ).doOnComplete {
                    // Set only after the packet succeeds, so a failed select leaves change
                    // notifications unfiltered.
                    ignoreChange = true
                    lastOperationTime = System.currentTimeMillis()
                }
            }
            .delay(500, TimeUnit.MILLISECONDS)
    }

    /**
     * Uses the same validation and flow as select, but with key 75. The local-operation mark is
     * set when the send completes.
     */
    override fun uninstall(dialId: String): Completable {
        return Single.create<Long> {
            val dialIdLong = dialId.toLongOrNull()
            if (dialIdLong == null) {
                it.tryOnError(IllegalArgumentException())
                return@create
            }
            it.onSuccess(dialIdLong)
        }
            .flatMapCompletable {
                connector.sendPacketWithTimeout(
                    ProtocolPacket(
                        2.toByte(),
                        75.toByte(),
                        _DialId.newBuilder().setId(it).build().toByteArray()
                    )
                )
            }
            .doOnComplete {
                ignoreChange = true
                lastOperationTime = System.currentTimeMillis()
            }
            .delay(500, TimeUnit.MILLISECONDS)
    }

    // Set after a local dial operation, so that the change notification it causes is skipped
    private var ignoreChange = false
    /**
     * Epoch milliseconds of the last completed local operation. It starts at 0, so no notification
     * falls inside the 500 ms window before the first operation.
     */
    private var lastOperationTime = 0L

    /**
     * GUI_579X devices report a list of fixed slots. Other devices report the dials_push directory
     * as a single space.
     */
    override fun requestSpaces(): Single<List<WKDialSpace>> {
        return if (isGuiDevice()) {
            requestSlotSpaces()
        } else {
            requestDirSpaces()
        }
    }

    /**
     * On the non-GUI route, the dialId argument plays no part: the name sent to the device comes
     * from the Id in config.json.
     */
    override fun install(dialId: String, file: File, index: Int?): Observable<Int> {
        if (isGuiDevice()) {
            return installViaOta(dialId, file, index)
        }

        //prepare tar file and config.json
        val prepareSingle = when (file.extension) {
            "tar" -> Single.create {
                readDialFromTar(file, it)
            }
            "zip" -> Single.create {
                prepareZipDial(file, it)
            }
            else -> {
                // Extension matching is case-sensitive, so a file named x.TAR is rejected here.
                Single.error(IllegalArgumentException("unknown dial file format"))
            }
        }

        // Preparation runs on the io scheduler because it reads, and for zips unpacks and repacks,
        // files. Exceptions thrown inside Single.create reach subscribers as errors.
        return prepareSingle
            .subscribeOn(Schedulers.io())
            .flatMapObservable { fileInfo ->
                //install dial file by id
                val id = runCatching { JSONObject(fileInfo.configJson ?: "").optLong("Id") }
                    .getOrNull()?.takeIf { it > 0 }?.toString().orEmpty()

                // For config {"Id": 1234} the id is "1234" and the device file name is "1234.tar".
                // A missing config, bad JSON, a missing Id or a value of 0 or less all end here
                // with code 4. A temporary tar is deleted first, and the caller's own file is
                // never deleted.
                if (id.isEmpty()) {
                    if (fileInfo.dialFile != file) fileInfo.dialFile.delete()
                    throw WKFileTransferException(4)
                }

                try {
                    val devicePlatform = DevicePlatform.fromDeviceInfo(connector.configFeature.getDeviceInfo())
                    val dialPlatform = DevicePlatform.fromName(fileInfo.platformName)
                    // Both platforms must resolve and be equal. A null platformName from an
                    // unreadable res.bin fails here.
                    if (devicePlatform == null || dialPlatform == null || devicePlatform != dialPlatform) {
                        throw IllegalArgumentException("unmatch platform device:$devicePlatform dial:$dialPlatform")
                    }
                } catch (e: Exception) {
                    if (fileInfo.dialFile != file) fileInfo.dialFile.delete()
                    throw WKFileTransferException(4, cause = e)
                }

                // doFinally removes a temporary tar whether the transfer completes, fails or is
                // disposed.
                connector.otaManager.transferFile(
                    uri = Uri.fromFile(fileInfo.dialFile),
                    type = OtaSendProcess.Type.DIAL,
                    displayName = "$id.tar"
                ).doFinally {
                    if (fileInfo.dialFile != file) {
                        fileInfo.dialFile.delete()
                    }
                }
            }
            .doOnComplete {
                // The mark is set only when the whole transfer completes. The delay then shifts
                // each emitted Int and the completion by 500 ms.
                ignoreChange = true
                lastOperationTime = System.currentTimeMillis()
            }
            .delay(500, TimeUnit.MILLISECONDS)
    }

    override fun uninstall(dialId: String, bindKey: Int): Completable {
        // Delegates to uninstall(dialId) without passing bindKey.
        return uninstall(dialId)
    }

    /**
     * Fetches slot spaces, picks one with selectSpaceIndex and pushes the file unchanged, with the
     * slot index as otaVersion. This route runs no config or platform check.
     */
    private fun installViaOta(dialId: String, file: File, index: Int?): Observable<Int> {
        return requestSpaces()
            .observeOn(Schedulers.io())
            .flatMapObservable { slotSpaceList ->
                val selectedSlot = selectSpaceIndex(slotSpaceList, index, file.length())
                connector.otaManager.transferFile(
                    uri = Uri.fromFile(file),
                    type = OtaSendProcess.Type.DIAL,
                    otaVersion = selectedSlot
                )
                    .doOnComplete {
                        ignoreChange = true
                        lastOperationTime = System.currentTimeMillis()
                    }
                    .delay(500, TimeUnit.MILLISECONDS)
            }
    }

    /**
     * Uses [index] when it is a valid position, otherwise the first space large enough for the file.
     */
    private fun selectSpaceIndex(spaces: List<WKDialSpace>, index: Int?, fileSize: Long): Int {
        if (spaces.isEmpty()) {
            throw WKFileTransferException(2)
        }
        // With free sizes [100, 5000] and a 3000-byte file, a null index or an out-of-range index
        // such as 5 picks slot 1.
        val spaceIndex = if (index == null || index !in spaces.indices) {
            spaces.indexOfFirst { it.free >= fileSize }
        } else {
            index
        }
        // A valid explicit index is never swapped for one that fits. Index 0 with 100 free and a
        // 3000-byte file throws code 2, as does the -1 returned when no space fits.
        if (spaceIndex < 0 || spaces[spaceIndex].free < fileSize) {
            throw WKFileTransferException(2)
        }
        Timber.i("push dial spaceIndex:%d, free:%d, file:%d", spaceIndex, spaces[spaceIndex].free, fileSize)
        return spaceIndex
    }

    private fun isGuiDevice(): Boolean {
        // Re-evaluated from device info on every call instead of being cached.
        return DevicePlatform.fromDeviceInfo(connector.configFeature.getDeviceInfo()) == DevicePlatform.GUI_579X
    }

    private fun requestSlotSpaces(): Single<List<WKDialSpace>> {
        val command = ProtocolPacket(
            cmd = 2.toByte(),
            key = 112.toByte(),
        )
        // Sends command 2 with key 112 and maps each slot in the reply to a WKDialSpace.
        return connector.requestPacket(command).map(SlotSpaceListMapper)
    }

    private fun requestDirSpaces(): Single<List<WKDialSpace>> {
        // Queries the dials_push directory and reports its free space as one dial space.
        return FileCommands.getDirSpace(connector, "dials_push")
            .map(DirSpaceToDialSpaces)
    }

    private fun prepareZipDial(file: File, emitter: SingleEmitter<DialFileInfo>) {
        val externalDirs = ContextCompat.getExternalCacheDirs(connector.application)
        // Unpacks into a folder named after the file under the first external cache dir, reads
        // config.json and res.bin, and repacks the folder into name.tar beside it. A missing cache
        // dir or missing config.json throws and surfaces as an error.
        val outDir = externalDirs.firstOrNull() ?: throw IOException()
        val tempDir = File(outDir, file.nameWithoutExtension)
        val tempFile = File(outDir, "${file.nameWithoutExtension}.tar")

        ZipUtil.unzipFile(file, tempDir)
        val configFile = File(tempDir, "config.json")
        val configJson = configFile.readText()
        // The dial's platform name is stored in res.bin as 6 bytes at offset 16
        val platformName = runCatching {
            val resFile = File(tempDir, "res.bin")
            RandomAccessFile(resFile, "r").use { randomAccessFile ->
                randomAccessFile.seek(16)
                //read 6 bytes data
                ByteArray(6).also { randomAccessFile.readFully(it) }
            }
        }.getOrNull()?.let { String(it) }

        //compress again
        TarUtil.compressToTar(tempDir, tempFile, false)
        // Only the unpacked folder is removed here. The tar is deleted by install once its
        // transfer ends.
        tempDir.deleteRecursively()

        emitter.onSuccess(
            DialFileInfo(
                dialFile = tempFile,
                configJson = configJson,
                platformName = platformName
            )
        )
    }

    /**
     * Reads both entries straight from the tar without unpacking. The emitted dialFile is the
     * input itself, so install never deletes it. A failed read becomes null and is rejected later
     * by install's checks.
     */
    private fun readDialFromTar(file: File, emitter: SingleEmitter<DialFileInfo>) {
        val configJson = runCatching {
            TarUtil.readFileFromTarAsString(file, "config.json")
        }.getOrNull()


        val platformName = runCatching {
            TarUtil.readFileFromTarRange(file, "res.bin", 16, 6)
        }.getOrNull()?.let { String(it) }

        emitter.onSuccess(
            DialFileInfo(
                dialFile = file,
                configJson = configJson,
                platformName = platformName
            )
        )
    }

    /**
     * Carries the tar to send plus its config text and platform name. A null means that entry
     * could not be read.
     */
    private class DialFileInfo(
        val dialFile: File,
        val configJson: String?,
        val platformName: String?
    )

}
