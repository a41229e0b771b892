/*
 * Exposes the watch's business-card QR codes through the wearkit ability interface. Reading asks
 * the connector for the supported QR code types, which arrive as integer type codes only, and
 * fills each mapped app-name key with content held in a local cache. Writing sends one setQrCode
 * per non-blank, mappable entry, records each accepted value in the cache, and flushes the cache
 * once all sends end. Each call builds a fresh cache keyed by device address, "business_card" and
 * device token.
 */
package com.pritezo.wearkit.fitcloud.ability.special

import android.app.Application
import com.pritezo.fitcloud.sdk.v2.FcConnector
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.wearkit.apis.ability.special.WKBusinessCardAbility
import com.pritezo.wearkit.base.utils.FixedHashMap
import com.pritezo.wearkit.fitcloud.ability.b2b.DeviceFeatureSupport
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers

class BusinessCardAbility(
    private val application: Application,
    private val rawConnector: FcConnector
) : WKBusinessCardAbility {

    override val compat: WKBusinessCardAbility.Compat = object : WKBusinessCardAbility.Compat {
        override val isSupport: Boolean get() {
            return DeviceFeatureSupport.isFeatureSupported(rawConnector, FcDeviceInfo.Feature.BUSINESS_CARD)
        }
    }

    override fun request(): Single<FixedHashMap<String, String>> {
        // Deferring builds the cache at subscription time, so it is keyed to whichever device is
        // connected then rather than when request() was called.
        return Single.defer {
            val cache = createCache()
            rawConnector.settingsFeature()
                .requestSupportQrCodes()
                .observeOn(Schedulers.io())
                .map(QrCodeMapper(cache))
        }
    }

    override fun set(map: FixedHashMap<String, String>): Completable {
        return Completable.defer {
            val cache = createCache()
            val feature = rawConnector.settingsFeature()
            val sources = arrayListOf<Completable>()
            map.forEach { (key, value) ->
                if (value.isBlank()) return@forEach//No need set empty string
                // Keys with no social code are skipped without error.
                val type = AppCodeMapper.getSocialCode(key) ?: return@forEach
                val single = feature.setQrCode(type, value)
                    .observeOn(Schedulers.io())
                    .doOnComplete {
                        // The cache is updated only for types the device accepted, so a failed
                        // send keeps the old cached content for that type.
                        cache.setContent(type, value)
                    }
                sources.add(single)
            }
            // When every entry was blank or unmapped, this completes without contacting the device
            // or flushing the cache.
            if (sources.isEmpty()) {
                return@defer Completable.complete()
            }
            // merge runs all sends together; on the first error the merged Completable fails and
            // disposes the rest, and doFinally still flushes whatever successes were recorded.
            Completable.merge(sources)
                .doFinally {
                    cache.flush()
                }
        }
    }

    /**
     * A null address or token is replaced with an empty string so the cache always receives
     * non-null keys.
     */
    private fun createCache(): QrCodeCache {
        return QrCodeCache(
            application,
            rawConnector.device?.address ?: "",
            "business_card",
            rawConnector.deviceToken ?: ""
        )
    }

    private class QrCodeMapper(
        private val cache: QrCodeCache
    ) : Function<List<Int>, FixedHashMap<String, String>> {

        /**
         * Types without an app name are dropped, so the map can be smaller than the type list.
         */
        override fun apply(t: List<Int>): FixedHashMap<String, String> {
            val map = FixedHashMap<String, String>()
            t.forEach { type ->
                AppCodeMapper.getSocialAppName(type)?.let { key ->
                    map.putUnLimit(key, cache.getContent(type))
                }
            }
            return map
        }
    }
}
