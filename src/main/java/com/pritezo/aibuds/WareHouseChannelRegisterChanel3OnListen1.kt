/*
 * Logs each integer it receives under the "find===" tag at debug level, then forwards it to the
 * Flutter event sink when one is set.
 */
package com.pritezo.aibuds

import android.util.Log
import io.flutter.plugin.common.EventChannel
import io.reactivex.rxjava3.functions.Consumer

class WareHouseChannelRegisterChanel3OnListen1(private val events: EventChannel.EventSink?) :
    Consumer<Int> {
    override fun accept(it: Int) {
        Log.d("find===",it.toString())
        events?.success(it)
    }

}
