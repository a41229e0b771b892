/*
 * Turns contacts, emergency contacts and contact images into protocol packets sent through the
 * connector, and decodes the watch's replies. Plain contact writes share the writeDelayUntil
 * timestamp. Each completed write moves it 20 ms per contact into the future, and the next write
 * first waits out what remains, capped at 2 s. Emergency contacts use a length-prefixed
 * name/number layout in both directions. Setting an image reads the slot table, claims a slot with
 * an add command, asks for the image size, then scales the file to JPEG and pushes it as a dial
 * DFU whose progress is forwarded to the caller.
 */
package com.pritezo.fitcloud.sdk.internal.ability.base

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.pritezo.fitcloud.sdk.apis.ability.base.FcContactsAbility
import com.pritezo.fitcloud.sdk.exception.FcDfuException
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.PacketSender
import com.pritezo.fitcloud.sdk.internal.adapter.FcGroupNoResponseOperation
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.sendSingleResponse
import com.pritezo.fitcloud.sdk.v2.dfu.FcDfuManager
import com.pritezo.fitcloud.sdk.v2.features.ConfigFeature
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.isUnSupportFeature
import com.pritezo.fitcloud.sdk.v2.model.settings.FcContacts
import com.pritezo.fitcloud.sdk.v2.model.settings.FcContactsEmergency
import com.pritezo.fitcloud.sdk.v2.operation.ContactsRequestOperation
import com.pritezo.fitcloud.sdk.v2.operation.IndexProgressOperation
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import com.pritezo.fitcloud.sdk.v2.protocol.group.ContactsEncoder
import com.pritezo.fitcloud.sdk.v2.utils.DfuFileHelper
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * 联系人 - 实现
 */
@Suppress("RemoveRedundantQualifierName")
internal class ContactsAbilityImpl(
    private val connector: FcConnectorImpl,
    private val configFeature: ConfigFeature,
) : FcContactsAbility {

    // 下次写入联系人前需要等待到的时间点
    private var writeDelayUntil: Long = 0L

    // 获取设备支持的联系人个数
    override val contactsMaxNumber: Int get() {
        // Passes the current device info to the contacts feature config, so the limit can depend
        // on the connected device.
        return configFeature.contactsFeature.maxNumber(configFeature.deviceInfo)
    }

    // 获取设备支持的联系人头像的个数
    override val contactsImageMaxNumber: Int get() {
        // A null image limit is reported as 0, which requestContactsImageInfo and
        // allocateImageIndex treat as no image support.
        return configFeature.contactsFeature.imageMaxNumber ?: 0
    }

    // ==================== 联系人基本信息 ====================

    // 设置联系人到手表
    override fun setContacts(contacts: List<com.pritezo.fitcloud.sdk.v2.model.settings.FcContacts>?): Completable {
        // Fails before any packet is built when device info reports feature 271 as unsupported;
        // the error is returned, not thrown, so it reaches the subscriber.
        if (configFeature.deviceInfo.isUnSupportFeature(271)) {
            return Completable.error(FcUnSupportFeatureException())
        }

        val packets = ProtocolPacketCodec.buildContactsPackets(contacts)

        val operation = FcGroupNoResponseOperation(packets)

        // Only completion or error of the group send matters, so any emitted items are dropped.
        var completable = connector.operation(operation).ignoreElements()

        // Remaining wait from the previous write, capped at 2000 ms; a negative value means the
        // window has passed. Example: a deadline 1500 ms ahead gives a 1500 ms timer, and one 5000
        // ms ahead still gives 2000. The wait is computed when the method is called, not when it
        // is subscribed.
        val delay = (writeDelayUntil - System.currentTimeMillis()).coerceAtMost(2000L)
        Timber.i("setContacts delay:$delay")
        if (delay > 0L) {
            completable = Completable.timer(delay, TimeUnit.MILLISECONDS)
                .andThen(completable)
        }
        // The deadline is refreshed only after a successful send, so a failed write leaves the
        // previous deadline in place.
        return completable.doOnComplete {
            updateImageWriteDelay(contacts)
        }
    }

    // 从手表获取所有联系人
    override fun requestContacts(): Single<List<com.pritezo.fitcloud.sdk.v2.model.settings.FcContacts>> {
        if (configFeature.deviceInfo.isUnSupportFeature(271)) {
            return Single.error(FcUnSupportFeatureException())
        }
        val operation = ContactsRequestOperation()
        // singleOrError turns an operation that ends with no item, or emits more than one, into an
        // error.
        return connector.operation(operation).singleOrError()
    }

    // ==================== 紧急联系人 ====================

    // 设置紧急联系人
    override fun setContactsEmergency(emergency: com.pritezo.fitcloud.sdk.v2.model.settings.FcContactsEmergency): Completable {
        // Write payload is [enabled flag, contact count, encoded contacts...]. A null or empty
        // list collapses to the two-byte form with count 0. Example: two contacts encoded as 8 and
        // 10 bytes give a 20-byte payload.
        val contacts = emergency.list?.map { encodeContact(it) }
        val data = contacts?.takeIf { it.isNotEmpty() }?.toConcatenatedByteArray()
        val keyData = if (contacts != null && data != null) {
            // The count is stored in one byte, so only the low 8 bits of the list size are sent.
            ByteArray(data.size + 2).apply {
                set(0, if (emergency.isEnabled) 1.toByte() else 0.toByte())
                set(1, contacts.size.toByte())
                data.copyInto(this, 2)
            }
        } else {
            byteArrayOf(if (emergency.isEnabled) 1.toByte() else 0.toByte(), 0.toByte())
        }
        // Sent as command group 0x02, key 0xD7; completion or error comes from PacketSender.
        return PacketSender.send(
            cmdGroup = 0x02,
            cmd = 0xD7.toByte(),
            keyData = keyData,
            connector = connector
        )
    }

    // 从手表获取紧急联系人
    override fun requestContactsEmergency(): Single<com.pritezo.fitcloud.sdk.v2.model.settings.FcContactsEmergency> {
        // This call is gated by feature 538 rather than the 271 check used by the plain contact
        // calls.
        if (configFeature.deviceInfo.isUnSupportFeature(538)) {
            return Single.error(FcUnSupportFeatureException())
        }
        // Request key 0xD8 is paired with the expected response key 0xD9, and the reply packet
        // from sendSingleResponse is decoded into the model.
        val request = FcProtocolPacket(cmdId = 0x02, keyId = 0xD8.toByte())
        val response = FcProtocolPacket(cmdId = 0x02, keyId = 0xD9.toByte())
        return connector.sendSingleResponse(request, response).map { decodeEmergencyContacts(it) }
    }

    // ==================== 联系人头像 ====================

    // 设置联系人头像到手表，以表盘类型升级传输
    override fun setContactsImage(
        number: String,
        file: File
    ): Observable<FcDfuManager.StateProgress> {
        // Steps run strictly in order: read the slot table, send the add command (group 0x08, key
        // 0x4E) for the claimed slot, request the image size (0x4F answered by 0x50), then scale
        // and transfer. An error at any step stops the later ones.
        return requestContactsImageInfo().flatMapCompletable { imgInfo ->
            val index = allocateImageIndex(number, imgInfo)
            if (index == -1) {
                // Thrown inside flatMapCompletable, so RxJava delivers it as an error of the
                // returned Observable.
                throw FcDfuException.environment(4)
            }
            val numberData = number.toByteArray()
            // Add payload: operation byte 0, slot index, number length, then the number bytes.
            // Example: number "123" in slot 2 gives 00 02 03 31 32 33. write(Int) keeps only the
            // low 8 bits of the index and length.
            val keyData = ByteArrayOutputStream(3 + numberData.size).use {
                it.write(0x00) //Add/Delete
                it.write(index)
                it.write(numberData.size)
                it.write(numberData)
                it.toByteArray()
            }
            PacketSender.send(
                cmdGroup = 0x08,
                cmd = 0x4E.toByte(),
                keyData = keyData,
                connector = connector
            )
        }.andThen(
            connector.sendSingleResponse(
                FcProtocolPacket(cmdId = 0x08, keyId = 0x4F),
                FcProtocolPacket(cmdId = 0x08, keyId = 0x50)
            ).map { decodeImageSize(it) }
        ).flatMapObservable {
            // first is the width and second is the height, as produced by decodeImageSize.
            scaleImage(file, it.first, it.second)
        }
    }

    // 从手表获取已经设置头像的号码列表
    override fun requestContactsHasImage(): Single<List<String>> {
        // A slot counts as holding an image only when it has a non-empty number and a non-zero
        // state byte.
        return requestContactsImageInfo().map { info ->
            info.filter { it.number.isNotEmpty() && !it.isEmpty }
                .map { it.number }
        }
    }

    // 删除手表上指定号码的联系人头像
    override fun deleteContactsImage(number: String): Completable {
        // Looks for the in-use slot of this number. If there is none, it maps to -1 and completes
        // without sending anything, so deleting an absent image succeeds.
        return requestContactsImageInfo().map { list ->
            list.firstOrNull { it.number == number && !it.isEmpty }?.index ?: -1
        }.flatMapCompletable { index ->
            if (index == -1) {
                Completable.complete()
            } else {
                val numberData = number.toByteArray()
                // Same layout as the add command in setContactsImage, but with operation byte 1.
                val keyData = ByteArray(3 + numberData.size).apply {
                    set(0, 1) //Add/Delete
                    set(1, index.toByte())
                    set(2, numberData.size.toByte())
                    numberData.copyInto(this, 3)
                }
                PacketSender.send(
                    cmdGroup = 0x08,
                    cmd = 0x4E.toByte(),
                    keyData = keyData,
                    connector = connector
                )
            }
        }
    }

    // ==================== 联系人列表的进度返回接口 ====================

    // 设置联系人列表到手环，带进度
    override fun setContactsProgress(contacts: List<com.pritezo.fitcloud.sdk.v2.model.settings.FcContacts>?): Observable<com.pritezo.fitcloud.sdk.v2.model.settings.FcIndexProgress> {
        if (configFeature.deviceInfo.isUnSupportFeature(271)) {
            return Observable.error(FcUnSupportFeatureException())
        }
        // The CONTACTS_100 capability flag is handed to ContactsEncoder, which chooses the
        // encoding from it.
        val isSupportMailbox =
            configFeature.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.CONTACTS_100)
        val codec = ContactsEncoder(contacts, isSupportMailbox)

        // The encoded output goes to IndexProgressOperation, and its emissions are what the caller
        // receives as progress.
        val operation = IndexProgressOperation(codec.encode())

        var observable = connector.operation(operation)

        // Same capped wait as setContacts, shared through writeDelayUntil, so a progress write
        // made right after a plain write also waits.
        val delay = (writeDelayUntil - System.currentTimeMillis()).coerceAtMost(2000L)
        Timber.i("setContacts delay:$delay")
        if (delay > 0L) {
            // Completable.andThen(Observable) yields an Observable, so the delayed path and the
            // direct path have the same type.
            observable = Completable.timer(delay, TimeUnit.MILLISECONDS)
                .andThen(observable)
        }
        // As in setContacts, the deadline is moved only on completion.
        return observable.doOnComplete {
            updateWriteDelay(contacts)
        }
    }

    /**
     * Sets the next-write deadline to now plus 20 ms per contact, counting null as zero. Example:
     * 50 contacts make the next write wait up to 1000 ms.
     */
    private fun ContactsAbilityImpl.updateWriteDelay(contacts: List<com.pritezo.fitcloud.sdk.v2.model.settings.FcContacts>?) {
        writeDelayUntil = System.currentTimeMillis() + (contacts?.size ?: 0) * 20
    }

    /**
     * Uses the same 20 ms per contact rule; setContacts calls this one.
     */
    private fun ContactsAbilityImpl.updateImageWriteDelay(contacts: List<com.pritezo.fitcloud.sdk.v2.model.settings.FcContacts>?) {
        writeDelayUntil = System.currentTimeMillis() + (contacts?.size ?: 0) * 20
    }

    // ==================== 私有辅助方法 ====================

    /**
     * 编码紧急联系人
     */
    private fun encodeContact(contact: FcContacts): ByteArray {
        // Each contact is [name length, name bytes, number length, number bytes], with the name
        // cut to 32 bytes and the number to 20. Example: name "Bob" with number "110" encodes to 8
        // bytes: 03 'B' 'o' 'b' 03 '1' '1' '0'.
        val nameBytes = contact.name.toByteArray()
        val nameSize = nameBytes.size.coerceAtMost(COMMON_NAME_LENGTH)
        val numberBytes = contact.number.toByteArray()
        val numberSize = numberBytes.size.coerceAtMost(COMMON_NUMBER_LENGTH)

        return ByteArray(2 + nameSize + numberSize).apply {
            set(0, nameSize.toByte())
            System.arraycopy(nameBytes, 0, this, 1, nameSize)
            set(1 + nameSize, numberSize.toByte())
            System.arraycopy(numberBytes, 0, this, 2 + nameSize, numberSize)
        }
    }

    /**
     * 解码紧急联系人响应
     */
    private fun decodeEmergencyContacts(packet: FcProtocolPacket): com.pritezo.fitcloud.sdk.v2.model.settings.FcContactsEmergency {
        // A missing payload, or one shorter than the flag and count bytes, is a format error.
        val keyData = packet.keyData ?: throw FcFormatException(packet)
        if (keyData.size < 2) {
            throw FcFormatException(packet)
        }
        // Only a flag byte of exactly 1 means enabled; any other value reads as disabled.
        val isEnabled = keyData[0].toInt() == 1
        val size = keyData[1].toInt() and 0xff

        // A count of 0 leaves the list null rather than empty.
        var list: MutableList<FcContacts>? = null
        if (size > 0) {
            list = ArrayList()
            var index = 2
            // Reads count entries in the layout encodeContact writes: an unsigned length byte and
            // that many bytes for the name, then the same for the number.
            while (list.size < size) {
                val nameLength = keyData[index++].toInt() and 0xff
                val name = String(keyData, index, nameLength)
                index += nameLength
                val numberLength = keyData[index++].toInt() and 0xff
                val number = String(keyData, index, numberLength)
                index += numberLength
                list.add(FcContacts(name, number))
            }
        }
        return FcContactsEmergency(isEnabled, list)
    }

    /**
     * 解码联系人头像信息响应
     */
    private object ContactsImageInfoDecoder {
        fun decodeContactsImageInfo(packet: FcProtocolPacket): List<ContactsImageInfo> {
            // A packet without a payload yields no slots.
            val data = packet.keyData ?: return emptyList()
            val result = ArrayList<ContactsImageInfo>()
            var offset = 0

            // Each record is [slot index, state byte, number length, number bytes], and a state
            // byte of 0 marks the slot empty. Example: 01 01 02 '1' '0' is slot 1, in use, number
            // "10", and advances the offset by 5.
            while (offset < data.size) {
                val index = data[offset].toInt()
                val isEmpty = data[offset + 1].toInt() == 0
                val numberLength = data[offset + 2]
                offset += 3

                val number = if (numberLength > 0) {
                    String(data, offset, numberLength.toInt())
                } else {
                    ""
                }
                offset += numberLength

                result.add(ContactsImageInfo(index, number, isEmpty))
            }

            return result
        }
    }

    /**
     * 申请可用的头像索引
     *
     * @param number 联系人号码
     * @param allocatedImage 已分配的头像信息
     * @return 索引，-1表示没有可用索引
     */
    private fun allocateImageIndex(number: String, allocatedImage: List<ContactsImageInfo>): Int {
        // Reuses the slot already recorded for this number when it lies within the device limit.
        // Otherwise it takes the lowest index that has no in-use entry. Example: with limit 3 and
        // slots 0 and 2 in use, slot 1 is returned.
        val imageMaxCount = contactsImageMaxNumber
        if (imageMaxCount == 0) return -1

        // 是否已分配过索引
        val numberIndex = allocatedImage.firstOrNull { it.number == number }?.index ?: -1
        // The reused slot is matched by number alone, even when its state byte marks it empty.
        if (numberIndex >= 0 && numberIndex < imageMaxCount) {
            return numberIndex
        }

        // 尝试获取可用索引
        for (index in 0 until imageMaxCount) {
            val allocated = allocatedImage.firstOrNull {
                it.index == index && it.number.isNotEmpty() && !it.isEmpty
            }
            if (allocated == null) {
                return index
            }
        }

        // Every index below the limit has an in-use entry.
        return -1
    }

    /**
     * 解码图片尺寸响应
     */
    private fun decodeImageSize(packet: FcProtocolPacket): Pair<Int, Int> {
        // Needs at least four bytes: width in the first two and height in the next two, both read
        // by BytesUtil with its flag set to true.
        val data = packet.keyData
        if (data == null || data.size < 4) {
            throw FcFormatException(packet)
        }

        val width = BytesUtil.bytes2Int(data, 0, 2, true)
        val height = BytesUtil.bytes2Int(data, 2, 2, true)

        return Pair(width, height)
    }

    /**
     * 联系人头像信息
     */
    private data class ContactsImageInfo(
        val index: Int,
        val number: String,
        val isEmpty: Boolean,
    )

    /**
     * 请求联系人头像信息
     */
    private fun requestContactsImageInfo(): Single<List<ContactsImageInfo>> {
        /**
         * defer reads contactsImageMaxNumber again on each subscription, so the support check uses
         * the config current at subscribe time.
         */
        return Single.defer {
            if (contactsImageMaxNumber == 0) {
                Single.error(FcUnSupportFeatureException())
            } else {
                // Request key 0x51 and response key 0x52 in group 0x08.
                connector.sendSingleResponse(
                    FcProtocolPacket(cmdId = 0x08, keyId = 0x51),
                    FcProtocolPacket(cmdId = 0x08, keyId = 0x52)
                ).map {
                    ContactsImageInfoDecoder.decodeContactsImageInfo(it)
                }
            }
        }
    }

    /**
     * 缩放图片
     */
    private fun scaleImage(
        file: File,
        width: Int,
        height: Int,
    ): Observable<FcDfuManager.StateProgress> {
        // Decoding, scaling, compressing and file setup all run on the subscribing thread until
        // startDialDfu has attached its subscriptions.
        return Observable.create { emitter: ObservableEmitter<FcDfuManager.StateProgress> ->
            var targetBitmap: Bitmap? = null
            var scaleBitmap: Bitmap? = null
            var tempFile: File? = null
            try {
                targetBitmap = BitmapFactory.decodeFile(file.absolutePath)
                    ?: throw IllegalStateException("targetBitmap error")
                // createScaledBitmap can return the source bitmap itself when the size already
                // matches, which is why the finally block compares references before recycling.
                scaleBitmap = Bitmap.createScaledBitmap(
                    targetBitmap,
                    width,
                    height,
                    true /*filter*/
                )
                val context = connector.application
                val cacheDir = context.externalCacheDir
                // externalCacheDir can be null when storage is unavailable; the directory is
                // created if it is missing.
                if (cacheDir == null || (!cacheDir.exists() && !cacheDir.mkdirs())) {
                    throw IOException("File create fail")
                }
                // The file name carries a timestamp, and the bitmap is compressed as JPEG at
                // quality 30.
                tempFile = File(cacheDir, "temp_" + System.currentTimeMillis() + ".jpg")
                FileOutputStream(tempFile).use { out ->
                    scaleBitmap.compress(Bitmap.CompressFormat.JPEG, 30, out)
                }
                // The PRITEZO_OTA capability is passed to DfuFileHelper, which builds the file
                // that is actually transferred.
                val binFile = DfuFileHelper.createContactImageFile(
                    context,
                    tempFile,
                    connector.featureConfig.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.PRITEZO_OTA)
                )
                startDialDfu(binFile, emitter)
            } catch (e: Exception) {
                // tryOnError does nothing when the emitter is already disposed, instead of raising
                // the error a second time.
                emitter.tryOnError(e)
            } finally {
                // The finally block runs as soon as startDialDfu returns, while the DFU may still
                // be running. Only the JPEG temp file is deleted here; the transfer file is
                // deleted on cancellation.
                scaleBitmap?.let {
                    if (it !== targetBitmap) {
                        it.recycle()
                    }
                }
                targetBitmap?.recycle()
                if (tempFile != null) {
                    tempFile.delete()
                }
            }
        }
    }

    /**
     * 启动表盘DFU
     */
    private fun startDialDfu(
        file: File,
        emitter: ObservableEmitter<FcDfuManager.StateProgress>,
    ) {
        // Two subscriptions share the emitter. The start call ends the stream with DFU_SUCCESS at
        // 100 and then completes, while the progress stream maps each update to DFU_ING. An error
        // from either ends the stream.
        val manager = connector.newDfuManager(true)
        val dfuStart = manager.start(FcDfuManager.DfuType.DIAL, Uri.fromFile(file), 0)
            .subscribe({
                emitter.onNext(FcDfuManager.StateProgress(FcDfuManager.DfuState.DFU_SUCCESS, 100))
                emitter.onComplete()
            }, {
                emitter.tryOnError(it)
            })
        // The progress subscription is made on the io scheduler.
        val dfuProgress = manager.observerStateProgress()
            .subscribeOn(Schedulers.io())
            .subscribe({
                emitter.onNext(
                    FcDfuManager.StateProgress(
                        FcDfuManager.DfuState.DFU_ING,
                        it.progress
                    )
                )
            }, {
                emitter.tryOnError(it)
            })
        // Disposing the returned Observable disposes both subscriptions and deletes the transfer
        // file.
        emitter.setCancellable {
            dfuStart.dispose()
            dfuProgress.dispose()
            file.delete()
        }
    }

    // ==================== 扩展函数 ====================

    companion object {
        // 联系人姓名最大长度
        private const val COMMON_NAME_LENGTH = 32
        // 联系人号码最大长度
        private const val COMMON_NUMBER_LENGTH = 20
    }

    /**
     * 将字节数组列表合并为一个
     */
    private fun List<ByteArray>.toConcatenatedByteArray(): ByteArray {
        // Copies each array back to back into one buffer sized to their total length; an empty
        // list gives an empty array.
        val totalSize = sumOf { it.size }
        val result = ByteArray(totalSize)
        var offset = 0
        for (array in this) {
            array.copyInto(result, offset)
            offset += array.size
        }
        return result
    }

}
