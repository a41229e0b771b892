/*
 * Reads and writes the payment QR codes held on the device and keeps their contents in a local
 * QrCodeCache tied to the device address and token. request asks the device which codes it
 * supports and fills in each app name with its cached content. set writes each code to the device,
 * records it in the cache, and flushes the cache at the end.
 */
package com.pritezo.wearkit.fitcloud.ability.special

import android.app.Application

import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.wearkit.apis.ability.special.WKPaymentCodeAbility
import com.pritezo.wearkit.base.utils.FixedHashMap
import com.pritezo.wearkit.fitcloud.ability.b2b.DeviceFeatureSupport

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

class PaymentCodeAbilityImpl constructor(
    private val application: Application,
    private val connector: FcConnector
) : WKPaymentCodeAbility {

    override val compat: WKPaymentCodeAbility.Compat = object : WKPaymentCodeAbility.Compat {
        // 291: payment code function
        override fun isSupport(): Boolean = DeviceFeatureSupport.isFeatureSupported(connector, FcDeviceInfo.Feature.COLLECTION_CODE)
    }

    /**
     * A new cache is built for each request or set call from the current device. A missing address
     * or token is replaced by an empty string.
     */
    private fun createCache(): QrCodeCache {
        val address = connector.getDevice()?.getAddress() ?: ""
        val deviceToken = connector.getDeviceToken() ?: ""
        return QrCodeCache(application, address, "payment_code", deviceToken)
    }

    override fun request(): Single<FixedHashMap<String, String>> = Single.defer {
        val cache = createCache()
        // observeOn moves the mapper and its cache reads onto the io scheduler.
        connector.settingsFeature().requestSupportQrCodes()
            .observeOn(Schedulers.io())
            .map(PaymentCodeMapper(cache))
    }

    override fun set(map: FixedHashMap<String, String>): Completable = Completable.defer {
        val cache = createCache()
        val feature = connector.settingsFeature()
        val list = ArrayList<Completable>()
        // Blank contents, and names AppCodeMapper cannot turn into a code, are skipped without
        // error.
        map.forEach { (name, content) ->
            if (content.isNotBlank()) {
                val code = AppCodeMapper.getPayCode(name)
                if (code != null) {
                    // The cache is updated only after the device accepts that code.
                    list.add(feature.setQrCode(code, content)
                        .observeOn(Schedulers.io())
                        .doOnComplete { cache.setContent(code, content) })
                }
            }
        }
        // With nothing to send, the call completes without touching the device or the cache.
        if (list.isEmpty()) {
            Completable.complete()
        } else {
            // The writes are merged and run concurrently. doFinally flushes the cache on
            // completion, error or disposal, so codes already written stay cached.
            Completable.merge(list).doFinally { cache.flush() }
        }
    }
}
