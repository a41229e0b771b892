package com.pritezo.wearkit.base.scanner

import android.util.SparseArray
import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.scan.ScanSettings
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.Observable
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Scans for the devices of one kit: an advertisement is kept when the kit's [BaseFilter] accepts
 * its company ID (the key of its manufacturer data); each device is reported once.
 */
class BaseScanner private constructor(
    private val rxBleClient: RxBleClient,
    private val lifecycleObserver: ProcessLifecycleObserver,
    private val bluetoothHelper: BluetoothHelper,
    private val tag: String,
    private val baseFilter: BaseFilter?,
    private val nameConverter: NameConverter?,
) {

    fun interface BaseFilter {
        fun accept(address: String, name: String?, companyId: Int): Boolean
    }

    fun interface NameConverter {
        fun convert(name: String, companyId: Int): String
    }

    /**
     * Scans for [durationSeconds] (0 or less: until disposed).
     * @param keepAlive report a device again each time it is seen.
     * @param ignoreFilter keep every named device, whatever its company ID.
     */
    fun scan(durationSeconds: Int, keepAlive: Boolean, ignoreFilter: Boolean): Observable<ScanResult> {
        val settings = ScanSettings.Builder()
            .setScanMode(if (lifecycleObserver.isForeground()) ScanSettings.SCAN_MODE_LOW_LATENCY else ScanSettings.SCAN_MODE_BALANCED)
            .build()
        var results = rxBleClient.scanBleDevices(settings)
            .doOnSubscribe { Timber.tag(tag).i("scan start adapter:%b", bluetoothHelper.isAdapterEnabled()) }
            .mapOptional { raw -> java.util.Optional.ofNullable(convert(raw, ignoreFilter)) }
        if (!keepAlive) results = results.distinct { it.bleDevice.macAddress }
        if (durationSeconds > 0) results = results.takeUntil(Observable.timer(durationSeconds.toLong(), TimeUnit.SECONDS))
        return results
    }

    private fun convert(raw: com.polidea.rxandroidble3.scan.ScanResult, ignoreFilter: Boolean): ScanResult? {
        val record = raw.scanRecord
        val address = raw.bleDevice.macAddress
        val rawName = record.deviceName ?: raw.bleDevice.name
        val data: SparseArray<ByteArray>? = record.manufacturerSpecificData
        val companyId = if (data != null && data.size() > 0) data.keyAt(0) else -1
        if (!ignoreFilter && baseFilter != null && !baseFilter.accept(address, rawName, companyId)) return null
        if (rawName.isNullOrEmpty()) return null
        val name = nameConverter?.convert(rawName, companyId) ?: rawName
        val bytes = if (companyId >= 0) data?.get(companyId) else null
        // The manufacturer data begins with the project number (6 bytes, given as hex) and the
        // sub-project number (1 byte).
        val projectNum = bytes?.takeIf { it.size >= 6 }?.let { BytesUtil.internalBytes2HexStr(it.copyOfRange(0, 6)).uppercase() } ?: ""
        val subProjectNum = bytes?.takeIf { it.size >= 7 }?.let { it[6].toInt() and 0xFF } ?: 0
        return ScanResult(raw.bleDevice, name, raw.rssi, companyId, projectNum, subProjectNum)
    }

    class Builder(
        private val rxBleClient: RxBleClient,
        private val lifecycleObserver: ProcessLifecycleObserver,
        private val bluetoothHelper: BluetoothHelper,
    ) {
        private var tagPrefix = ""
        private var baseFilter: BaseFilter? = null
        private var nameConverter: NameConverter? = null

        fun setTagPrefix(tagPrefix: String) = apply { this.tagPrefix = tagPrefix }

        fun setBaseFilter(filter: BaseFilter) = apply { this.baseFilter = filter }

        fun setNameConverter(converter: NameConverter) = apply { this.nameConverter = converter }

        fun build(): BaseScanner = BaseScanner(rxBleClient, lifecycleObserver, bluetoothHelper, "${tagPrefix}Scanner", baseFilter, nameConverter)
    }
}
