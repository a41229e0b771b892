/*
 * Declares an abstract file sync that streams transfer states and raw notification bytes.
 */
package com.base.sdk.port

import io.reactivex.rxjava3.core.Observable

abstract class AbWmSyncTestFile {
    abstract var observeFileNotify: Observable<ByteArray>

    abstract fun startSync(fileId: Int = 0): Observable<WmTransferState>
}
