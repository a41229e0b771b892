/*
 * Drives a watch's wifi file-transfer setup over the Bluetooth protocol link held by the
 * connector. Each request builds a packet of type 8 with a command byte and uses
 * sendSingleResponse to wait for the paired reply, whose command is one higher (-87 is answered by
 * -86). Unprompted notices such as wifi state and address are read through observePacket, which
 * filters the connector's packet stream. Replies are judged by the first key-data byte read as
 * unsigned; bad results become FcFileTransferException and malformed payloads become
 * FcFormatException. The class holds no mutable state of its own.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.retriever

import com.pritezo.fitcloud.sdk.exception.FcFileTransferException
import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.ability.file.wifi.FcWifiConnector
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.sendSingleResponse
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import timber.log.Timber
import java.util.Locale
import java.util.concurrent.TimeUnit

internal class WifiBleRetriever(private val connector: FcConnectorImpl) {

    companion object {
        const val TAG = "Fc#WifiBle"
        /**
         * Any negative timeout, not only this value, makes getWifiSsid and waitForWifiState wait
         * without a limit.
         */
        const val NO_TIMEOUT = -1L

        const val WIFI_OFF: Byte = 0
        const val WIFI_ON: Byte = 1
        const val WIFI_CONNECTED: Byte = 2

        const val RESULT_SUCCESS: Int = 0
        const val RESULT_FAILED: Int = 1
        const val RESULT_REJECTED: Int = 2
        const val RESULT_LOW_BATTERY: Int = 4
        const val RESULT_BUSY: Int = 5
        const val RESULT_TIMEOUT: Int = 6

        /**
         * The file address the watch gives, as an http address ending in "/": "192.168.4.1:80/f"
         * becomes "http://192.168.4.1:80/f/".
         */
        fun normalizeAddress(raw: String): String {
            val address = raw.trim()
            val withScheme = if (address.contains("://")) address else "http://$address"
            return Utils.withTrailingSlash(withScheme)
        }
    }

    fun observeWifiState(): Observable<Int> {
        // A packet with no key data or an empty payload throws FcFormatException, which ends this
        // stream with an error.
        return observePacket(-84).map { packet ->
            val keyData = packet.keyData ?: throw FcFormatException(packet)
            keyData.firstOrNull() ?: throw FcFormatException(packet)
        }.map { it.toInt() and 0xFF }
    }

    fun getWifiMac(): Single<String> {
        val send = FcProtocolPacket(8, -81)
        val receive = FcProtocolPacket(8, -80)
        return sendSingleResponse(connector, send, receive)
            .map { packet ->
                Utils.formatMacAddress(packet.keyData) ?: throw FcFormatException(packet)
            }
    }

    fun startPullFile(): Completable {
        val send = FcProtocolPacket(8, -87)
        val receive = FcProtocolPacket(8, -86)
        return sendSingleResponse(connector, send, receive)
            .flatMapCompletable { packet ->
                val keyData = packet.keyData
                // A missing or empty payload counts as result 1 and so ends in the busy error,
                // code 10.
                val result = keyData?.firstOrNull()?.toInt()?.and(0xFF) ?: 1
                if (result == 0) {
                    Completable.complete()
                } else {
                    // Result 4 gives code 5; results 1 and 5 give code 10; any other nonzero
                    // result gives code 0.
                    val exception = when (result) {
                        4 -> FcFileTransferException(5, "startPullFile low battery")
                        1, 5 -> FcFileTransferException(10, "startPullFile busy, result=$result")
                        else -> FcFileTransferException(0, "startPullFile failed, result=$result")
                    }
                    Completable.error(exception)
                }
            }
    }

    fun disableWifi(): Completable {
        val send = FcProtocolPacket(8, -83)
        val receive = FcProtocolPacket(8, -82)
        // onErrorComplete makes any failure, including a missing reply, look like success to the
        // caller.
        return sendSingleResponse(connector, send, receive)
            .ignoreElement()
            .onErrorComplete()
    }

    /**
     * Lengths are UTF-8 byte counts stored in one byte each. For example, ssid "ab" and password
     * "xyz" give 1+1+2+1+3+1 = 9 bytes: mode, 2, 'a','b', 3, 'x','y','z', securityType.
     */
    fun setWifiConfig(mode: Byte, ssid: String, password: String, securityType: Int = 0): Completable {
        val ssidBytes = ssid.toByteArray(Charsets.UTF_8)
        val passwordBytes = password.toByteArray(Charsets.UTF_8)
        val content = ByteArray(1 + 1 + ssidBytes.size + 1 + passwordBytes.size + 1)
        var offset = 0
        content[offset++] = mode
        content[offset++] = ssidBytes.size.toByte()
        System.arraycopy(ssidBytes, 0, content, offset, ssidBytes.size)
        offset += ssidBytes.size
        content[offset++] = passwordBytes.size.toByte()
        System.arraycopy(passwordBytes, 0, content, offset, passwordBytes.size)
        offset += passwordBytes.size
        content[offset++] = securityType.toByte()

        val send = FcProtocolPacket(8, -89, content)
        val receive = FcProtocolPacket(8, -88)
        return sendSingleResponse(connector, send, receive)
            .flatMapCompletable { packet ->
                val keyData = packet.keyData
                val result = keyData?.firstOrNull()?.toInt()?.and(0xFF) ?: 1
                if (result == 0) {
                    Completable.complete()
                } else {
                    Completable.error(FcFileTransferException(0, "setWifiConfig failed, result=$result"))
                }
            }
    }

    fun getWifiSsid(timeout: Long): Single<String> {
        val single = observePacket(-85)
            .map { packet ->
                val keyData = packet.keyData ?: throw FcFormatException(packet)
                // The payload is decoded, trimmed and given a trailing slash. An empty payload
                // stays empty, so the filter below skips it and waiting goes on for the next
                // packet.
                Utils.withTrailingSlash(String(keyData, Charsets.UTF_8).trim())
            }
            .filter { it.isNotEmpty() }
            .firstOrError()
        return if (timeout < 0) {
            single
        } else {
            // The timeout is in seconds. If it runs out, the Single fails with a TimeoutException
            // instead of emitting.
            single.timeout(timeout, TimeUnit.SECONDS)
        }
    }

    fun waitForWifiState(target: Int, timeout: Long): Completable {
        // The target is matched against the unsigned state value, from 0 to 255.
        val found = observeWifiState()
            .filter { it == target }
            .firstOrError()
        val completable = if (timeout < 0) {
            found.ignoreElement()
        } else {
            found.timeout(timeout, TimeUnit.SECONDS).ignoreElement()
        }
        return completable
    }

    /**
     * Waits for the first wifi state of success, low battery or busy and emits it as an error.
     */
    fun observeWifiConnection(): Observable<FcWifiConnector.Connection> {
        // The numbers compared here are the same unsigned state bytes from observeWifiState,
        // checked against the RESULT_ constants.
        return observeWifiState().filter {
            it == RESULT_SUCCESS || it == RESULT_LOW_BATTERY || it == RESULT_BUSY
        }.firstOrError().flatMapObservable { wifiState ->
            Timber.tag(TAG).w("wifi state failure: %d", wifiState)
            Observable.error<FcWifiConnector.Connection>(
                FcFileTransferException(0, "wifiState=$wifiState"))
        }
    }

    fun observePacket(command: Byte): Observable<FcProtocolPacket> {
        val packet = FcProtocolPacket(8, command)
        // The template packet carries only type 8 and the command, and a packet passes if match
        // against it returns true.
        return connector.observerProtocolPacket().filter { it.match(packet) }
    }

    private object Utils {
        fun withTrailingSlash(raw: String): String {
            return if (raw.isEmpty() || raw.endsWith("/")) raw else "$raw/"
        }

        fun formatMacAddress(keyData: ByteArray?): String? {
            // Each byte is written as two uppercase hex digits joined by colons, for example
            // 0A:1B:2C:3D:4E:5F.
            return if (keyData != null && keyData.size == 6 && keyData.any { it.toInt() != 0 }) {
                keyData.joinToString(separator = ":") { "%02X".format(Locale.US, it.toInt() and 0xFF) }
            } else {
                null
            }
        }
    }
}
