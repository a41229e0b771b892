/*
 * Base class for decoders that turn fixed-size item packets into typed records. Subclasses report
 * their packet length through getPacketSize, append records to items in decode, and may skip items
 * stamped later than baseTime. getItemList returns that same list.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data.decode

import androidx.annotation.CallSuper
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.protocol.data.SyncDataParser

abstract class DataDecoder<T : Any> {

    /**
     * 时间基准，以防止手表上的时间错误引起解析错误的时间
     */
    val baseTime: Long = if (FcSDK.WEARKIT_COMPAT) {
        // In WEARKIT_COMPAT mode the cutoff is moved 15 minutes (900000 ms) past construction
        // time, so items stamped slightly ahead are still accepted.
        System.currentTimeMillis() + 15 * 60 * 1000
    } else {
        System.currentTimeMillis()
    }

    val items = ArrayList<T>()

    open fun onHeader(header: SyncDataParser.DataHeader) {}

    open fun onHeaderEnd(header: SyncDataParser.DataHeader) {}

    @CallSuper
    open fun getItemList(): List<T> = items

    abstract fun getPacketSize(): Int

    abstract fun decode(time: Long, itemPacket: ByteArray)
}
