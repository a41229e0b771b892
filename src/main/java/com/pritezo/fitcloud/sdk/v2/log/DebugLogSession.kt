/*
 * Reads a RAM log dump from the device over a separate BLE service and reports progress and
 * results through resultSubject. startLogTransfer subscribes to the notify characteristic and then
 * writes a sync command. Incoming packets go to handleReceivedBytes, which takes the total size
 * from the first sync packet and collects the payload in chunkCache. postResult publishes a final
 * result and fires completionSubject, which ends the startup chain through takeUntil.
 * resultSubject is a BehaviorSubject, so late observers still get the latest result.
 */
package com.pritezo.fitcloud.sdk.v2.log

import com.polidea.rxandroidble3.RxBleConnection
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.v2.ota.FcACKTypeInfo
import com.pritezo.fitcloud.sdk.v2.ota.FcResultData
import com.pritezo.fitcloud.sdk.v2.ota.OtaCommand
import com.pritezo.fitcloud.sdk.v2.ota.OtaParser
import com.pritezo.fitcloud.sdk.v2.utils.ByteUtils
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.UUID
import java.util.concurrent.TimeoutException
import timber.log.Timber

class DebugLogSession(private val connector: FcConnectorImpl) {

    companion object {
        private const val TAG = "Fc#LogManager"

        private val SERVICE_UUID: UUID =
            UUID.fromString("00009966-3c17-d293-8e48-14fe2e4da212")

        private val WRITE_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb")

        private val NOTIFY_CHARACTERISTIC_UUID: UUID =
            UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb")
    }

    private val resultSubject = BehaviorSubject.create<FcResultData>()
    private val completionSubject = PublishSubject.create<Unit>()

    private var connection: RxBleConnection? = null

    fun observeResults(): Observable<FcResultData> = resultSubject
    fun observeCompletion(): Observable<Unit> = completionSubject

    //传输大小
    private var dataAllSize: Int = -0

    //数据缓存
    val chunkCache: ArrayList<ByteArray> = ArrayList()

    /**
     * Errors, including a missing connection, are logged or swallowed, so the returned Completable
     * completes instead of failing.
     */
    fun startLogTransfer(): Completable {
        val fcConnection = connector.connector.connection
            ?: return Completable
                .error(BleDisconnectedException())
                .onErrorComplete()

        val rxBleConnection = fcConnection.rxBleConnection
        connection = rxBleConnection

        return rxBleConnection!!.discoverServices()
            .flatMap { it.getService(SERVICE_UUID) }
            .map { it.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID) }
            .flatMapObservable { characteristic ->
                // 订阅通知，收到的数据交给 handleReceivedBytes 处理
                fcConnection.rxBleConnection!!.setupNotification(characteristic)
                    .map { notification ->
                        notification.subscribe({ handleReceivedBytes(it) }, { error: Throwable ->
                            Timber.tag(TAG).w(error)
                            if (error is TimeoutException) {
                                // Errors are sent straight to resultSubject rather than through
                                // postResult, so completionSubject does not fire here.
                                resultSubject.onNext(FcResultData(FcACKTypeInfo.OTA_ACK_TIMEOUT_ERROR))
                            } else {
                                resultSubject.onNext(FcResultData(FcACKTypeInfo.OTA_UNKNOWN))
                            }
                        })
                    }
            }
            .takeUntil(completionSubject)
            .flatMapCompletable {
                // The state is cleared before the sync command goes out, so the reply is parsed in
                // header mode.
                reset()
                connector.setOtaIng(true)
                writeBytes(buildSyncCommand())
            }
            .doOnError { Timber.tag(TAG).w(it) }
            .onErrorComplete()
    }

    internal fun reset() {
        chunkCache.clear()
        dataAllSize = 0
    }


    // 处理接收到的字节流
    internal fun handleReceivedBytes(value: ByteArray) {
        // An empty packet counts as the end of the transfer.
        if(value.size == 0) {
            postResult(FcResultData(FcACKTypeInfo.OTA_UPGRADE_SUCCESS))
            return
        }
        // Until the header arrives, only a packet whose first byte equals the sync command code is
        // accepted; any other packet is ignored.
        if (dataAllSize == 0) {
            val commandType = value[0].toInt() and 0xFF
            //判断是否是 RAM 同步命令
            if (commandType == OtaCommand.LOG_CMD_RAM_SYNC_CMD.code) {
                if (dataAllSize == 0) {
                    dataAllSize = OtaParser.readVersion(value)
                }

                // A reported size of zero means there is nothing to transfer, so the session
                // finishes at once.
                if(dataAllSize == 0){
                    //成功
                    postResult(FcResultData(FcACKTypeInfo.OTA_UPGRADE_SUCCESS))
                    return
                }

                // The header takes up 12 bytes, and any bytes after it are the first payload
                // chunk; for example, a 20-byte header packet caches 8 bytes.
                if (value.size > 12 ) {
                    val temp = ByteArray(value.size - 12)
                    System.arraycopy(value, 12, temp, 0, value.size - 12)
                    chunkCache.add(temp)
                }
            } else {
                return
            }
        } else {
            chunkCache.add(value)
        }

        // The total is recomputed over all cached chunks for every packet; with dataAllSize 1000
        // and 250 bytes cached, percent is 25.
        var accumulated = 0
        for (chunk in chunkCache) {
            accumulated += chunk.size
        }

        val percent = ((accumulated.toDouble()) / dataAllSize * 100).toInt()

        //成功
        if (accumulated == dataAllSize) {
            // 发送完成通知
            postResult(FcResultData(FcACKTypeInfo.OTA_UPGRADE_SUCCESS, 100))
        } else {
            // Progress updates skip postResult, so completionSubject stays silent until the end.
            resultSubject.onNext(
                FcResultData(FcACKTypeInfo.OTA_UPGRADE_ING, percent)
            )
        }
    }

    private fun writeBytes(bytes: ByteArray): Completable {
        return connection!!.writeCharacteristic(
            WRITE_CHARACTERISTIC_UUID,
            bytes
        )
            .ignoreElement()
            .doOnError { Timber.tag(TAG).w(it) }
            .onErrorComplete()
    }

    /**
     * Layout: the command code as a little-endian int, six zero bytes, a little-endian short of 1,
     * then a single byte 3.
     */
    private fun buildSyncCommand(): ByteArray {
        val commandPrefix = ByteUtils.intToByteLittle(OtaCommand.LOG_CMD_RAM_SYNC_CMD.code)

        return ByteUtils.bytesMerger(
            ByteUtils.bytesMerger(
                ByteUtils.bytesMerger(commandPrefix, ByteArray(6)),
                ByteUtils.shortToByteLittle(1)
            ), byteArrayOf(3)
        )
    }

    /**
     * The result is emitted before the completion signal, so observers see it before takeUntil
     * stops the startup chain.
     */
    private fun postResult(data: FcResultData) {
        resultSubject.onNext(data)
        completionSubject.onNext(Unit)
    }
}
