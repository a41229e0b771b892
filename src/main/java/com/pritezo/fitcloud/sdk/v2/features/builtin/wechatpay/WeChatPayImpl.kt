/*
 * Runs the payment certification exchange over BLE for one connection at a time. onDeviceConnected
 * enables notifications on the setup characteristic, initialises PayCertificationApi with a
 * callback that writes outgoing bytes to WRITE_UUID, and feeds every notified packet into
 * PayCertificationApi.distributionData. If the Context implements WeChatPayDataListener, that
 * listener also sees both the outgoing and the incoming bytes. onDisconnected clears the stored
 * connection, so later writes fail at once, and stops the notification stream.
 */
package com.pritezo.fitcloud.sdk.v2.features.builtin.wechatpay

import android.content.Context
import com.android.mltcode.paycertification.call.VerificationListener
import com.android.mltcode.paycertificationapi.PayCertificationApi
import com.polidea.rxandroidble3.NotificationSetupMode
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.ability.base.KeyBuilder
import com.pritezo.fitcloud.sdk.internal.connection.FcConnection
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber
import java.util.UUID

internal class WeChatPayImpl(
    private val connector: FcConnectorImpl,
    private val context: Context
) {
    /**
     * Makes onDisconnected run its teardown only once per connection.
     */
    @Volatile
    private var connected: Boolean = false

    /**
     * Read by writeData at call time, so writes go to the current connection or fail when it is
     * null.
     */
    private var connection: FcConnection? = null

    private var notifyDisposable: Disposable? = null

    private var listener: WeChatPayDataListener? = null

    fun onDeviceConnected(
        connection: FcConnection,
        result: WeChatPayFeature.NotifyCharacteristic,
        deviceName: String?
    ) {
        if (context is WeChatPayDataListener) listener = context
        Timber.tag(TAG).i("onDeviceConnected")
        connected = true
        this.connection = connection
        // Once notification setup emits, switchMap initialises the API and then passes the inner
        // notification stream through; onErrorComplete ends the stream quietly on an error such as
        // a disconnect.
        notifyDisposable = connection.rxBleConnection.setupNotification(result.notify, NotificationSetupMode.DEFAULT)
            .switchMap {
                // This callback is the API's outgoing channel: each byte array it hands over is
                // written to the device without waiting for the result, and true is returned to
                // the API.
                PayCertificationApi.init(context, deviceName) { bytes ->
                    //写数据
                    Timber.tag(TAG).i("微信支付认证初始化成功！")
                    Timber.tag(TAG).i("writeData ,byteArray = ${BytesUtil.bytes2HexStr(bytes)} ")
                    listener?.sendData(bytes)
                    writeData(bytes).subscribe({}, { Timber.tag(TAG).w(it, "writeData error") })

                    true
                }
                it
            }
            .onErrorComplete()
            .subscribe(
                { bytes ->
                    Timber.tag(TAG).i("Upload WeChat callback:%s, data:%s", "dataUploadCallback", BytesUtil.bytes2HexStr(bytes))
                    //回调
                    listener?.onUploadCallback(bytes)
                    // Exceptions from distributionData are caught and logged here, so they do not
                    // reach the subscriber's error path.
                    try {
                        PayCertificationApi.distributionData(bytes, object :
                            VerificationListener {
                            override fun onError(errorCode: Int) {
                                Timber.tag(TAG).e(KeyBuilder.buildKey("Wechat pay callback fail onError == ", errorCode))
                            }

                            override fun onSuccess() {
                                Timber.tag(TAG).i("Wechat pay callback success!")
                            }

                            override fun onUnknown(errorCode: Int) {
                                Timber.tag(TAG).e(KeyBuilder.buildKey("Wechat pay callback fail onUnknown == ", errorCode))
                            }
                        })
                    } catch (e: Exception) {
                        Timber.tag(TAG).e("Exception == $e")
                    }
                },
                { throwable ->
                    Timber.tag(TAG).w(throwable, "setupNotification error:%s", result.notify.uuid)
                }
            )
    }

    private fun writeData(bytes: ByteArray): Completable {
        Timber.tag(TAG).i("writeData data bytes = ${bytes.size}")
        // The field is copied once, so the null check and the write both use the same reference.
        val value = connection
        if (value == null) {
            return Completable.error(BleDisconnectedException())
        }
        Timber.tag(TAG).i("writeData connection.mtuMaxBatchSize = ${value.mtuMaxBatchSize}")
        // Write errors are logged and then swallowed, so the returned Completable completes
        // whether or not the write succeeded.
        return value.rxBleConnection.writeCharacteristic(
            WRITE_UUID, bytes
        ).ignoreElement().doOnError {
            Timber.tag(TAG).w(it, "writeData error")
        }.onErrorComplete()
    }

    fun onDisconnected() {
        // Repeat calls do nothing; for example, release after a disconnect reaches this line a
        // second time and returns.
        if (!connected) return
        connected = false
        connection = null
        notifyDisposable?.dispose()
        notifyDisposable = null
    }

    /**
     * Performs the same teardown as onDisconnected.
     */
    fun reset() {
        onDisconnected()
    }

    companion object {
        const val TAG = "Fc#WeChatPay Impl"
        /**
         * WeChatPayFeature looks up SETUP_UUID after service discovery, and WRITE_UUID is the
         * target of every outgoing write.
         */
        val SETUP_UUID: UUID = UUID.fromString("00003802-0000-1000-8000-00805f9b34fb")
        val WRITE_UUID: UUID = UUID.fromString("00004a02-0000-1000-8000-00805f9b34fb")
    }
}
