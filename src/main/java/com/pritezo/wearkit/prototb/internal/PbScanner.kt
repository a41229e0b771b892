/*
 * Implements WKScanner for PROTO_TB devices in two ways. Scanning delegates to a BaseScanner that
 * uses PbScanFilter and maps each hit through ScanResultConverter. QR handling decodes the text
 * and collects query-style key/value pairs. It then requires a valid address, a name and a w30
 * model, and returns null otherwise.
 */
package com.pritezo.wearkit.prototb.internal

import android.bluetooth.BluetoothAdapter

import com.polidea.rxandroidble3.RxBleClient
import com.pritezo.wearkit.apis.WKScanner
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.core.WKQrCodeResult
import com.pritezo.wearkit.apis.model.core.WKScanResult
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import com.pritezo.wearkit.base.scanner.BaseScanner

import io.reactivex.rxjava3.core.Observable

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale

internal class PbScanner(
    rxBleClient: RxBleClient,
    processLifecycleObserver: ProcessLifecycleObserver,
    bluetoothHelper: BluetoothHelper,
) : WKScanner {

    @JvmField
    val scanner = BaseScanner.Builder(rxBleClient, processLifecycleObserver, bluetoothHelper)
        .setTagPrefix("Pb#")
        .setBaseFilter(PbScanFilter())
        .build()

    @Throws(UnsupportedEncodingException::class)
    override fun qrcode(content: String): WKQrCodeResult? {
        // Keep literal '+' characters from being decoded as spaces
        val decoded = URLDecoder.decode(content.replace("+", "%2B"), "UTF-8")
        // Each match is a key after '?' or '&' with its value up to the next '&'; for example,
        // "x?ma=AA:BB:CC:DD:EE:FF&na=W&ty=W30" yields ma, na and ty.
        val regex = Regex("([?&])([^=]+)=([^&]*)", RegexOption.IGNORE_CASE)
        val data = LinkedHashMap<String, String>()
        for (result in regex.findAll(decoded)) {
            // Keys are lowercased so that MA and ma match; a repeated key keeps its last value.
            data[result.groupValues[2].lowercase(Locale.ROOT)] = result.groupValues[3]
        }
        val address = data["ma"]
        val name = data["na"]
        val model = data["ty"]
        val code = data["co"]
        // The co value is optional and passes through as null when absent.
        if (address.isNullOrBlank() || name.isNullOrBlank() || model.isNullOrBlank()) {
            return null
        }
        //check address
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return null
        }
        if (!isW30Model(model)) {
            return null
        }
        return WKQrCodeResult(WKDeviceType.PROTO_TB, address, name, code, null)
    }

    fun isW30Model(model: String?): Boolean {
        return model.equals("w30", ignoreCase = true)
    }

    override fun scan(type: WKDeviceType, durationSeconds: Int, keepAlive: Boolean, ignoreFilter: Boolean): Observable<WKScanResult> {
        // Any other device type throws IllegalArgumentException.
        require(type == WKDeviceType.PROTO_TB) { "WKProtoTbKit not match $type" }
        return scanner.scan(durationSeconds, keepAlive, ignoreFilter).map(ScanResultConverter)
    }

}
