package com.pritezo.wearkit.base.ota

import android.content.Context
import android.net.Uri
import com.pritezo.wearkit.base.ota.internal.OtaSenderImpl
import io.reactivex.rxjava3.core.Observable

/**
 * Sends are lazy: nothing is read or written until the returned Observable is subscribed, and
 * disposing it cancels the transfer between packets.
 */
interface OtaSender {

    /**
     * Write ota file.
     * the file header is decoded, and the item header is updated when dstName or dstIndex is given.
     * @param uri ota file url. must start with an ota file header
     * @param dstName destination file name in device
     * @param dstIndex destination file index in device.
     * @return observable of progress, 0-100.
     * Sending may fail with [OtaException].
     */
    fun sendOtaFile(uri: Uri, dstName: String? = null, dstIndex: Int? = null): Observable<Int>

    /**
     * Write custom file.
     * this method will pack content with specific header.
     * @param uri custom file url. may be raw content
     * @param type  file type, see [OtaFileType]
     * @param dstName destination file name in device
     * @param dstIndex destination file index.
     * @return observable of progress, 0-100.
     * Sending may fail with [OtaException].
     */
    fun sendCustomFile(uri: Uri, @OtaFileType type: Int, dstName: String? = null, dstIndex: Int? = null): Observable<Int>

    companion object {
        /**
         * Create OtaSender
         * @param adapter this adapter is used for communication with device.
         */
        fun newInstance(context: Context, adapter: OtaIoAdapter): OtaSender {
            // Each instance keeps its own lock and pending-command state, so sends that must not
            // interleave their acks should share one instance.
            return OtaSenderImpl(context, adapter)
        }
    }
}
