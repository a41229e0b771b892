/*
 * Singleton error consumer that only logs the throwable's message as a warning under the
 * earphoneStateInfoChannel tag.
 */
package com.pritezo.aibuds

import io.reactivex.rxjava3.functions.Consumer
import timber.log.Timber

 object WareHouseChannelRegisterChanel14OnListen3:Consumer<Throwable>{
    override fun accept(it: Throwable) {
        Timber.tag("earphoneStateInfoChannel").w("observeEarphoneStateInfo 最终异常: " + it.message)
    }

}
