/*
 * Wraps a BaseScanner set up for this SDK with the tag prefix "Fc#". Its base filter keeps only
 * advertisements whose company id is one of eight fixed values, and its name converter strips a
 * leading H from names for one of those ids. scan converts the caller's timeout to whole seconds
 * before delegating to the wrapped scanner.
 */
package com.pritezo.fitcloud.sdk.internal

import com.polidea.rxandroidble3.RxBleClient
import com.pritezo.fitcloud.sdk.scanner.FcScanner
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import com.pritezo.wearkit.base.scanner.BaseScanner
import com.pritezo.wearkit.base.scanner.ScanResult
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit
import timber.log.Timber

internal class DefaultFcScanner(
    rxBleClient: RxBleClient,
    processLifecycleObserver: ProcessLifecycleObserver,
    bluetoothHelper: BluetoothHelper
) : FcScanner {

    private val scanner = BaseScanner.Builder(rxBleClient, processLifecycleObserver, bluetoothHelper)
        .setTagPrefix("Fc#")
        .setBaseFilter(
            object : BaseScanner.BaseFilter {
                override fun accept(address: String, name: String?, companyId: Int): Boolean {
                    // Any id outside these eight is rejected and logged at info level together
                    // with the name and address.
                    val result = companyId == 0x5448 ||
                        companyId == 0x4254 ||
                        companyId == 0x5A54 ||
                        companyId == 0x5158 ||
                        companyId == 0x525A ||
                        companyId == 0x435A ||
                        companyId == 0x425A ||
                        companyId == 0x505A
                    if (!result) {
                        Timber.tag("InternalScanner")
                            .i("Scan not support : companyId = $companyId, name = $name , address = $address")
                    }
                    return result
                }
            }
        )
        .setNameConverter(
            object : BaseScanner.NameConverter {
                override fun convert(name: String, companyId: Int): String {
                    // The prefix check ignores case, so "Hxyz" and "hxyz" both become "xyz", and a
                    // name of just "H" becomes empty; other company ids keep the name unchanged.
                    if (companyId == 0x5448 && name.startsWith("H", true)) {
                        return name.substring(1)
                    }
                    return name
                }
            }
        )
        .build()

    override fun scan(scanTimeout: Long, scanTimeUnit: TimeUnit, savedLogs: Boolean, continuous: Boolean): Observable<ScanResult> {
        // toSeconds truncates, so 1500 milliseconds becomes 1 second and 900 milliseconds becomes
        // 0 before it is passed on as an Int.
        return scanner.scan(scanTimeUnit.toSeconds(scanTimeout).toInt(), savedLogs, continuous)
    }
}
