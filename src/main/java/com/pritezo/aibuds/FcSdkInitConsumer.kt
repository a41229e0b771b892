/*
 * Hands each emitted value to DeviceManager.initFcSDK, cast to FcSDK or null otherwise.
 */
package com.pritezo.aibuds

import com.pritezo.fitcloud.sdk.v2.FcSDK

import io.reactivex.rxjava3.functions.Consumer

internal object FcSdkInitConsumer : Consumer<Any> {
    override fun accept(it: Any) {
        DeviceManager.initFcSDK(it as? FcSDK)
    }
}
