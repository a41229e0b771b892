/*
 * A scan call yields a stream of results bounded by the given timeout, with log saving and
 * continuous scanning off unless the caller asks for them.
 */
package com.pritezo.fitcloud.sdk.scanner

import com.pritezo.wearkit.base.scanner.ScanResult
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit

/** Scans for the watches this SDK serves. */
interface FcScanner {
    fun scan(
        scanTimeout: Long,
        scanTimeUnit: TimeUnit,
        savedLogs: Boolean = false,
        continuous: Boolean = false,
    ): Observable<ScanResult>
}
